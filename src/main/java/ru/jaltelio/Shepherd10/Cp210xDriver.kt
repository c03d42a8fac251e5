/*
 * Drives a CP210x through vendor requests to its interface. open claims interface 0, enables the
 * UART and raises DTR and RTS. setLineCoding sends the baud rate as a data stage and the line
 * format as the request value. close disables the UART before the base class releases the
 * interface.
 */
package ru.jaltelio.Shepherd10

import android.hardware.usb.UsbConstants.USB_DIR_OUT
import android.hardware.usb.UsbConstants.USB_TYPE_VENDOR

/**
 * Serial driver for Silicon Labs CP210x chips. Set device and connection before calling open().
 */
class Cp210xDriver : BulkSerialDriver() {

    // Vendor request to the interface
    private val requestType = USB_TYPE_VENDOR or USB_DIR_OUT or 0x01

    private val ifcEnableRequest = 0x00
    private val setLineCtlRequest = 0x03
    private val setMhsRequest = 0x07
    private val setBaudRateRequest = 0x1E

    private val uartEnable = 0x0001
    private val uartDisable = 0x0000

    // DTR and RTS on, each with its write-enable bit
    private val dtrRtsOn = 0x0303

    private fun controlOut(request: Int, value: Int, data: ByteArray?) =
        connection?.controlTransfer(requestType, request, value, usbI.id, data, data?.size ?: 0, controlTimeout)

    override fun open(): Boolean {
        usbI = device.getInterface(0)
        if (!claim())
            return false
        controlOut(ifcEnableRequest, uartEnable, null)
        controlOut(setMhsRequest, dtrRtsOn, null)
        return true
    }

    /**
     * The baud rate goes as 4 bytes little-endian; the line control word holds stop bits in bits
     * 0..3, parity in bits 4..7 and data bits in bits 8..15.
     */
    override fun setLineCoding(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
        val msg = ByteArray(4) { ((baudRate shr (8 * it)) and 0xff).toByte() }
        controlOut(setBaudRateRequest, 0, msg)
        // For 8N1 the word is 0x0800, because the stop and parity codes are both 0.
        controlOut(setLineCtlRequest, stopBitsCode(stopBits) or (parityCode(parity) shl 4) or (dataBits shl 8), null)
    }

    override fun close() {
        if (connection != null)
            // Sent only while the connection is still held, because super.close drops it.
            controlOut(ifcEnableRequest, uartDisable, null)
        super.close()
    }
}
