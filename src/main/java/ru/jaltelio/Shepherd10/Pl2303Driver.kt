/*
 * Drives a PL2303 USB serial adapter through Android's USB host API. open claims interface 0,
 * finds endpoints by fixed address, raises the control lines and runs a fixed vendor start-up
 * sequence. After that, write and read move bytes by bulk transfer, while line coding goes out as
 * a class control request. A connection must be assigned before open, and close releases and
 * clears it.
 */
package ru.jaltelio.Shepherd10

import android.hardware.usb.UsbConstants.USB_DIR_IN
import android.hardware.usb.UsbConstants.USB_DIR_OUT
import android.hardware.usb.UsbConstants.USB_TYPE_CLASS
import android.hardware.usb.UsbConstants.USB_TYPE_VENDOR
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import kotlin.math.min

class Pl2303Driver: GpsDriver {

    override lateinit var device: UsbDevice
    lateinit var usbI: UsbInterface
    override var connection: UsbDeviceConnection? = null

    private var _isConnected = true

    override val isConnected: Boolean
        get() = _isConnected

    /**
     * read refills this from index 0 on every call, so callers must copy the count it returns
     * before reading again.
     */
    override val readBuffer = ByteArray(16384)
    private val writeBuffer = ByteArray(16384)
    private val bulkTimeout = 1000
    private val controlTimeout = 5000

    private val defaultRequest = 1

    private val readRequest = defaultRequest
    private val writeRequest = defaultRequest
    private val writeRequestType = USB_TYPE_VENDOR or USB_DIR_OUT
    private val readRequestType = USB_TYPE_VENDOR or USB_DIR_IN

    private val classRequestType = USB_TYPE_CLASS or defaultRequest

    private val outEndpointAddress = 0x02
    private val inEndpointAddress = 0x83
    private val statusEndpointAddress = 0x81

    private var inEndpoint: UsbEndpoint? = null
    private var outEndpoint: UsbEndpoint? = null
    private var statusEndpoint: UsbEndpoint? = null

    private val dtrControl = 0x08
    private val rtsControl = 0x09

    private val setLineCodingRequest = 0x20
    private val setControlLinesRequest = 0x22

    private val flowNone = 1
    private val flowRtsCts = 2

    private val stopBits1 = 1
    private val stopBits2 = 2
    private val dataBits8 = 8

    private val highBaudFlag = 0x80

    private val dataBits10 = 10

    private val dataBits = 8

    private val defaultMode = 0
    private val communicationClass = 1
    private val dataClass = 2

    private var lineState = defaultMode
    /**
     * Set to communicationClass by open when the device class is 2; the last step of initPort
     * depends on it.
     */
    private var mode = defaultMode
    private var savedBaud = -1
    private var savedDataBits = -1
    private var savedParity = -1
    private var savedStopBits = -1

    /**
     * Vendor OUT request with request number 1, used for line signals and start-up; the transfer
     * result is not checked.
     */
    private fun writeControl(value: Int, index: Int, data: ByteArray?) = connection?.controlTransfer( writeRequestType, writeRequest, value, index, data, data?.size ?: 0, controlTimeout)

    private fun setControlLines(controlLines: Int) {
        controlOut(setControlLinesRequest, controlLines, 0, null)
        lineState = controlLines
    }

    private fun controlOut(request: Int, value: Int, index: Int, data: ByteArray?) {
        connection?.controlTransfer(classRequestType, request, value, index, data, data?.size ?: 0, controlTimeout)
    }

    override fun write(data: ByteArray): Int {
        val dataLength = data.size
        val endpoint = outEndpoint

        // If open found no out endpoint, casting null throws here, so open must have succeeded
        // first.
        val writeMax = endpoint?.maxPacketSize as Int

        var localOffset = 0
        var endPointWrite = 0
        synchronized(data) {
            // Sends in packet-sized chunks: with 100 bytes and a 64-byte packet, 64 bytes go from
            // offset 0, then 36 from offset 64. Only an array that fits in one packet is sent
            // without copying.
            while (localOffset < dataLength) {
                val amtToWrite = min(dataLength - localOffset, writeMax)
                if (amtToWrite == dataLength)
                    endPointWrite = connection?.bulkTransfer(endpoint, data, amtToWrite, bulkTimeout) as Int
                else
                    endPointWrite = connection?.bulkTransfer(endpoint, data.copyOfRange(localOffset, localOffset + amtToWrite), amtToWrite, bulkTimeout) as Int

                // A failed chunk returns 0 even when earlier chunks were already sent.
                if (endPointWrite < 0)
                    return 0

                // Advancing by the count actually sent resumes a short transfer where it stopped.
                localOffset += endPointWrite
            }
            return localOffset
        }
    }

    override fun setLineCoding(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
        val msg = ByteArray(7)

        // Baud rate is packed little-endian: 9600 (0x2580) gives bytes 0x80, 0x25, 0, 0.
        msg[0] = (baudRate and 0xff).toByte()
        msg[1] = ((baudRate shr 8) and 0xff).toByte()
        msg[2] = ((baudRate shr 16) and 0xff).toByte()
        msg[3] = ((baudRate shr 24) and 0xff).toByte()

        // A value matching no branch leaves the byte at 0, since a new byte array starts zeroed.
        when (stopBits) {
            R.integer.STOPBITS_1 -> msg[4] = 0
            R.integer.STOPBITS_1_5 -> msg[4] = 1
            R.integer.STOPBITS_2 -> msg[4] = 2
        }

        when (parity) {
            R.integer.PARITY_NONE -> msg[5] = 0
            R.integer.PARITY_ODD -> msg[5] = 1
            R.integer.PARITY_EVEN -> msg[5] = 2
            R.integer.PARITY_MARK -> msg[5] = 3
            R.integer.PARITY_SPACE -> msg[5] = 4
        }

        msg[6] = dataBits.toByte()
        controlOut(setLineCodingRequest, 0, 0, msg)
        raiseControlLines()
    }

    /**
     * Sends requests only for true arguments, so false never lowers a line; the result says
     * whether any request was sent, not whether it succeeded.
     */
    fun setDtrRts(dtr: Boolean, rts: Boolean): Boolean {
        var change = false
        if (dtr) {
            writeControl(dtrControl, 0, null)
            change = true
        }
        if (rts) {
            writeControl(rtsControl, 0, null)
            change = true
        }

        return change
    }

    /**
     * The transfer result is ignored, so a failed read or a null connection returns a zero-filled
     * array.
     */
    fun controlIn(value: Int, index: Int, length: Int): ByteArray {
        val buffer = ByteArray(length)
        connection?.controlTransfer(readRequestType, readRequest, value, index, buffer, length, bulkTimeout)
        return buffer
    }

    override fun open(): Boolean {
        // Only interface 0 is used; connection must already be set, or the !! below throws.
        usbI = device.getInterface(0)
        var n = 0
        if (connection!!.claimInterface(usbI, true)) {
            try {
                n = usbI.endpointCount

                for (i in 0 until n) {
                    val point = usbI.getEndpoint(i)
                    val address = point.address
                    // Endpoints are matched by fixed address; others are ignored and leave their
                    // fields null.
                    if (address == inEndpointAddress)
                        inEndpoint = point

                    else if (address == outEndpointAddress)
                        outEndpoint = point
                    else if (address == statusEndpointAddress)
                        statusEndpoint = point
                }

                if (device.deviceClass == dataClass)
                    mode = communicationClass
                // Lines are set to lineState, then raised, and only then is initPort run, whose
                // last step reads the mode set just above.
                setControlLines(lineState)
                raiseControlLines()
                initPort()

                return true

            } catch (e: Exception) {
                // The interface is released when the set-up fails.
                connection?.releaseInterface(usbI)
                // Releasing before rethrowing keeps a failed set-up from leaving the interface
                // claimed.
                throw e
            }
        }

        return false
    }

    override fun close() {
        if (connection == null)
            return
        raiseControlLines()
        connection?.releaseInterface(usbI)
        connection?.close()
        connection = null
    }

    override fun read(): Int {
        synchronized(readBuffer) {
            // A 100 ms timeout keeps a quiet port from blocking long; a timeout or error is
            // reported as 0 bytes.
            val readAmt = connection?.bulkTransfer(inEndpoint, readBuffer, readBuffer.size, 100) as Int
            return if (readAmt >= 0)
                readAmt
            else
                0
        }
    }

    fun raiseControlLines() {
        setDtrRts(true, true)
    }

    /**
     * A fixed sequence of vendor reads and writes run once from open; read results are discarded,
     * and the final write's index is 0x44 in the default mode and 0x24 otherwise.
     */
    fun initPort() {
        // #1
        controlIn(0x8484, 0, 1)

        // #2
        writeControl(0x0404, 0, null)

        // #3
        controlIn(0x8484, 0, 1)

        // #4
        controlIn(0x8383, 0, 1)

        // #5
        controlIn(0x8484, 0, 1)

        // #6
        writeControl(0x0404, 1, null)

        // #8
        controlIn(0x8484, 0, 1)

        // #9
        controlIn(0x8383, 0, 1)

        // #10
        writeControl(0, 1, null)

        // #11
        writeControl(0x01, 0, null)

        // #11.1
        writeControl(0x02, if (mode == defaultMode) 0x44 else 0x24, null)
    }
}
