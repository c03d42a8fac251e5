/*
 * Drives FTDI chips through vendor requests. open claims interface 0, resets the chip, raises DTR
 * and RTS and turns flow control off. setLineCoding writes the baud divisor and then the data
 * format. read replaces the base read: it reads into packetBuffer and copies only the payload into
 * readBuffer, because the chip puts status bytes at the start of each packet.
 */
package ru.jaltelio.Shepherd10

import android.hardware.usb.UsbConstants.USB_DIR_OUT
import android.hardware.usb.UsbConstants.USB_TYPE_VENDOR
import kotlin.math.min

/**
 * Serial driver for FTDI FT232R and FT-X chips. Set device and connection before calling open().
 */
class FtdiDriver : BulkSerialDriver() {

    private val packetBuffer = ByteArray(16384)

    private val requestType = USB_TYPE_VENDOR or USB_DIR_OUT

    private val resetRequest = 0
    private val modemControlRequest = 1
    private val flowControlRequest = 2
    private val baudRateRequest = 3
    private val dataRequest = 4

    // DTR and RTS on, each with its write-enable bit
    private val dtrRtsOn = 0x0303

    // Each packet from the chip starts with two modem status bytes
    private val statusLength = 2

    // Divisor fractions in eighths, as the chip encodes them in bits 14..16
    private val fractionCode = intArrayOf(0, 3, 2, 4, 1, 5, 6, 7)

    private fun controlOut(request: Int, value: Int, index: Int) =
        connection?.controlTransfer(requestType, request, value, index, null, 0, controlTimeout)

    override fun open(): Boolean {
        usbI = device.getInterface(0)
        if (!claim())
            return false
        controlOut(resetRequest, 0, 0)
        controlOut(modemControlRequest, dtrRtsOn, 0)
        controlOut(flowControlRequest, 0, 0)
        return true
    }

    /**
     * The baud rate is 3 MHz over a divisor in eighths; the data request holds data bits in bits
     * 0..7, parity in bits 8..10 and stop bits in bits 11..12.
     */
    override fun setLineCoding(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
        // Rounded count of eighths. For 9600, 24004800 / 9600 = 2500 eighths, which is a whole
        // part of 312 with remainder 4. The code for 4 is 1, placed at bit 14, which gives value
        // 0x4138 and index 0.
        val eighths = (24000000 + baudRate / 2) / baudRate
        val divisor = (eighths shr 3) or (fractionCode[eighths and 7] shl 14)
        // Bit 16 of the divisor goes in the index.
        controlOut(baudRateRequest, divisor and 0xffff, divisor shr 16)
        controlOut(dataRequest, dataBits or (parityCode(parity) shl 8) or (stopBitsCode(stopBits) shl 11), 0)
    }

    /**
     * Reads with a 100 ms timeout and keeps only the data of each packet, without its status bytes.
     */
    override fun read(): Int {
        // Locks readBuffer, the same lock the base read takes.
        synchronized(readBuffer) {
            // A failed transfer gives -1, which skips the loop and returns 0.
            val readAmt = connection?.bulkTransfer(inEndpoint, packetBuffer, packetBuffer.size, 100) ?: -1
            val packetSize = inEndpoint?.maxPacketSize ?: 64
            var count = 0
            var offset = 0
            while (offset < readAmt) {
                // With 64-byte packets and 130 bytes read, the packets at 0 and 64 give 62 bytes
                // each. The 2-byte tail gives 0 and is skipped, so count is 124.
                val length = min(readAmt - offset, packetSize) - statusLength
                if (length > 0) {
                    System.arraycopy(packetBuffer, offset + statusLength, readBuffer, count, length)
                    count += length
                }
                offset += packetSize
            }
            return count
        }
    }
}
