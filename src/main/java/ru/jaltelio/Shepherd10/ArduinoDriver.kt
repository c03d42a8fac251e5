/*
 * Drives a CDC-ACM device through standard class requests. open picks the data interface and the
 * communication interface's id, claims the data interface, then raises DTR and RTS. setLineCoding
 * sends the seven-byte coding to the communication interface. The id found in open is kept in
 * controlIndex and used by every later request, so open must run before setLineCoding.
 */
package ru.jaltelio.Shepherd10

import android.hardware.usb.UsbConstants.USB_CLASS_CDC_DATA
import android.hardware.usb.UsbConstants.USB_CLASS_COMM
import android.hardware.usb.UsbConstants.USB_DIR_OUT
import android.hardware.usb.UsbConstants.USB_TYPE_CLASS

/**
 * Serial driver for USB CDC-ACM devices (Arduino, Teensy). Set device and connection before
 * calling open().
 */
class ArduinoDriver : BulkSerialDriver() {

    // Class request to the communication interface
    private val requestType = USB_TYPE_CLASS or USB_DIR_OUT or 0x01

    private val setLineCodingRequest = 0x20
    private val setControlLineStateRequest = 0x22

    private val dtrRtsOn = 0x03

    /**
     * Stays 0 when no interface has the communication class, so requests then go to interface 0.
     */
    private var controlIndex = 0
    private fun controlOut(request: Int, value: Int, data: ByteArray?) =
        connection?.controlTransfer(requestType, request, value, controlIndex, data, data?.size ?: 0, controlTimeout)

    override fun open(): Boolean {
        usbI = device.getInterface(0)
        // When several interfaces share a class, the last one found wins.
        for (i in 0 until device.interfaceCount) {
            val intf = device.getInterface(i)
            if (intf.interfaceClass == USB_CLASS_COMM)
                controlIndex = intf.id
            else if (intf.interfaceClass == USB_CLASS_CDC_DATA)
                usbI = intf
        }
        if (!claim())
            return false
        controlOut(setControlLineStateRequest, dtrRtsOn, null)
        return true
    }

    /**
     * The 7-byte line coding: baud rate little-endian in bytes 0..3, then stop bits, parity and
     * data bits.
     */
    override fun setLineCoding(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
        // For 9600 the first four bytes are 0x80, 0x25, 0, 0. The init also fills the last three
        // bytes, but the lines below overwrite them, so 9600 8N1 sends 0x80 0x25 0 0 0 0 8.
        val msg = ByteArray(7) { ((baudRate shr (8 * it)) and 0xff).toByte() }
        msg[4] = stopBitsCode(stopBits).toByte()
        msg[5] = parityCode(parity).toByte()
        msg[6] = dataBits.toByte()
        controlOut(setLineCodingRequest, 0, msg)
    }
}
