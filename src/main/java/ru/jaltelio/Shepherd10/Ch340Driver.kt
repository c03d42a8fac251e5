/*
 * Drives a CH340 through vendor requests that write chip registers. open claims interface 0, reads
 * the two-byte version, starts the serial engine and sets the modem lines. setLineCoding then
 * writes the two baud register pairs and the line control pair. Every request except the version
 * read goes out without a data stage, with the register pair as value and the setting as index.
 */
package ru.jaltelio.Shepherd10

import android.hardware.usb.UsbConstants.USB_DIR_IN
import android.hardware.usb.UsbConstants.USB_DIR_OUT
import android.hardware.usb.UsbConstants.USB_TYPE_VENDOR

/**
 * Serial driver for WCH CH340 chips. Set device and connection before calling open().
 */
class Ch340Driver : BulkSerialDriver() {

    private val writeRequestType = USB_TYPE_VENDOR or USB_DIR_OUT
    private val readRequestType = USB_TYPE_VENDOR or USB_DIR_IN

    private val versionRequest = 0x5F
    private val writeRegisterRequest = 0x9A
    private val serialInitRequest = 0xA1
    private val modemControlRequest = 0xA4

    // Register pairs written by one request
    private val baudRegisters = 0x1312
    private val baudFactorRegisters = 0x0F2C
    private val lineControlRegisters = 0x2518

    private val baudFactor = 1532620800

    // Line control bits
    private val enableRxTx = 0xC0
    private val enableParity = 0x08
    private val twoStopBits = 0x04
    // Even, mark and space go above the enable bit
    private val parityBits = intArrayOf(0, 0x00, 0x10, 0x20, 0x30)

    // The modem control request takes the lines inverted: DTR is bit 5, RTS bit 6
    private val dtrRtsOn = 0x60.inv() and 0xffff

    private fun controlOut(request: Int, value: Int, index: Int) =
        connection?.controlTransfer(writeRequestType, request, value, index, null, 0, controlTimeout)

    override fun open(): Boolean {
        usbI = device.getInterface(0)
        if (!claim())
            return false
        val version = ByteArray(2)
        connection?.controlTransfer(readRequestType, versionRequest, 0, 0, version, version.size, controlTimeout)
        controlOut(serialInitRequest, 0, 0)
        controlOut(modemControlRequest, dtrRtsOn, 0)
        return true
    }

    /**
     * The baud rate is a factor and a divisor: the factor is brought under 0xfff0 by steps of 8,
     * each lowering the divisor from 3.
     */
    override fun setLineCoding(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
        // Worked for 9600: 1532620800 / 9600 = 159648, which is above 0xfff0, so one shift gives
        // 19956 with divisor 2. Then 0x10000 - 19956 = 0xB20C, so the two writes carry 0xB202 and
        // 0x0C.
        var factor = baudFactor / baudRate
        var divisor = 3
        // A divisor of 0 ends the loop for very low rates, even if the factor is still above
        // 0xfff0.
        while (factor > 0xfff0 && divisor > 0) {
            factor = factor shr 3
            divisor--
        }
        factor = 0x10000 - factor
        controlOut(writeRegisterRequest, baudRegisters, (factor and 0xff00) or divisor)
        controlOut(writeRegisterRequest, baudFactorRegisters, factor and 0xff)

        // Data bits 5 to 8 become 0 to 3 in the low bits, so 8N1 gives 0xC3.
        var lineControl = enableRxTx or (dataBits - 5)
        if (stopBitsCode(stopBits) == 2)
            lineControl = lineControl or twoStopBits
        val parityCode = parityCode(parity)
        if (parityCode != 0)
            // Odd sets only the enable bit, because its table entry is 0.
            lineControl = lineControl or enableParity or parityBits[parityCode]
        controlOut(writeRegisterRequest, lineControlRegisters, lineControl)
    }
}
