/*
 * Defines the driver contract the app talks to, the USB handling the chip drivers share, and the
 * empty driver used when no chip matches. BulkSerialDriver holds the device, connection and
 * endpoints. Subclasses set usbI in open and call claim, then send their chip requests. The base
 * write, read and close then use the endpoints that claim found. The stop-bits and parity helpers
 * turn preference ids into the numeric codes that each driver packs into its own request format.
 */
package ru.jaltelio.Shepherd10

import android.hardware.usb.UsbConstants.USB_DIR_IN
import android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_BULK
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import kotlin.math.max
import kotlin.math.min

/**
 * A USB-serial chip's driver. Set device and connection before calling open().
 */
interface GpsDriver {
    var device: UsbDevice
    var connection: UsbDeviceConnection?
    val isConnected: Boolean
    val readBuffer: ByteArray

    /**
     * UnsupportedDriver below overrides this to false; every chip driver keeps true.
     */
    fun isFound() = true
    fun device() = device
    fun connection() = connection
    fun buffer() = readBuffer
    /**
     * Only forwards to setLineCoding.
     */
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) =
        setLineCoding(baudRate, dataBits, stopBits, parity)

    fun write(data: ByteArray): Int
    fun setLineCoding(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)
    fun open(): Boolean
    fun close()

    /** Fills readBuffer and returns the count of bytes read, 0 when none came. */
    fun read(): Int
}

// A member would clash on the JVM with the setter of connection.
fun GpsDriver.setConnection(usbConnection: UsbDeviceConnection?) {
    connection = usbConnection
}

/**
 * What DriverFactory returns when no device has a driver: nothing to open.
 */
class UnsupportedDriver : GpsDriver {
    override lateinit var device: UsbDevice
    override var connection: UsbDeviceConnection? = null
    /**
     * Fixed at false, since no connection is ever made.
     */
    override val isConnected = false
    override val readBuffer = ByteArray(0)

    override fun isFound() = false
    override fun write(data: ByteArray) = 0
    override fun setLineCoding(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {}
    override fun open() = false
    override fun close() {}
    /**
     * Nothing is ever read, so the count is always 0.
     */
    override fun read() = 0
}

/** The chips' stop-bits code for an R.integer.STOPBITS_ id: 0 for 1, 1 for 1.5, 2 for 2. */
fun stopBitsCode(stopBits: Int) = when (stopBits) {
    // Any other id, including STOPBITS_1, gives 0.
    R.integer.STOPBITS_1_5 -> 1
    R.integer.STOPBITS_2 -> 2
    else -> 0
}

/** The chips' parity code for an R.integer.PARITY_ id: none, odd, even, mark, space are 0 to 4. */
fun parityCode(parity: Int) = when (parity) {
    // An unknown id falls to 0, the code for none.
    R.integer.PARITY_ODD -> 1
    R.integer.PARITY_EVEN -> 2
    R.integer.PARITY_MARK -> 3
    R.integer.PARITY_SPACE -> 4
    else -> 0
}

/**
 * What the FTDI, CP210x, CH340 and CDC-ACM drivers share: one claimed interface with a bulk IN and
 * a bulk OUT endpoint, writes in packets, reads with a 100 ms timeout, and the release on close.
 */
abstract class BulkSerialDriver : GpsDriver {
    override lateinit var device: UsbDevice
    lateinit var usbI: UsbInterface
    override var connection: UsbDeviceConnection? = null

    override val isConnected: Boolean
        get() = connection != null

    /**
     * 16384 bytes, which is also the most one read can return, because read asks for at most this
     * size.
     */
    override val readBuffer = ByteArray(16384)
    protected val controlTimeout = 5000
    protected var inEndpoint: UsbEndpoint? = null
    protected var outEndpoint: UsbEndpoint? = null

    /** Claims usbI and takes its bulk IN and OUT endpoints; false when the claim fails. */
    protected fun claim(): Boolean {
        // connection must be set first; the !! throws otherwise. Passing true forces the claim
        // even if a kernel driver holds the interface.
        if (!connection!!.claimInterface(usbI, true))
            return false
        for (i in 0 until usbI.endpointCount) {
            val point = usbI.getEndpoint(i)
            if (point.type == USB_ENDPOINT_XFER_BULK) {
                // Any bulk endpoint that is not IN is taken as OUT. When a direction has several
                // endpoints, the last one wins. Non-bulk endpoints are ignored.
                if (point.direction == USB_DIR_IN) inEndpoint = point else outEndpoint = point
            }
        }
        return true
    }

    /** Sends data in packets of at most the endpoint's max packet size; 0 when a packet fails. */
    override fun write(data: ByteArray): Int {
        var offset = 0
        while (offset < data.size) {
            // With a max packet size of 64, 150 bytes go out as 64, 64 and 22.
            val packet = data.copyOfRange(offset, min(data.size, offset + outEndpoint!!.maxPacketSize))
            val sent = connection?.bulkTransfer(outEndpoint, packet, packet.size, 1000) ?: -1
            // A failed packet discards the count of bytes already sent, and the method returns 0.
            if (sent < 0) return 0
            // Advances by the count the transfer reports, not by the packet length.
            offset += sent
        }
        return offset
    }

    /** Reads from the bulk IN endpoint with a 100 ms timeout; 0 when nothing came. */
    override fun read() = synchronized(readBuffer) {
        // A timeout or error gives a negative count, which is clamped to 0. A null connection
        // gives -1, and so also 0.
        max(connection?.bulkTransfer(inEndpoint, readBuffer, readBuffer.size, 100) ?: -1, 0)
    }

    /** Releases the interface and closes the connection; a second close does nothing. */
    override fun close() {
        if (connection == null)
            return
        // The release goes before close, while the connection can still carry it.
        connection?.releaseInterface(usbI)
        connection?.close()
        connection = null
    }
}
