/*
 * Stand-in for the USB GPS receiver: a simulated USB device with the vendor and product id,
 * interfaces and endpoints of the USB-serial chip that it sits behind, and a shadow of
 * UsbDeviceConnection (enabled in robolectric.properties) through which it answers. It keeps the
 * control requests and the bytes written to it, and answers each bulk IN read with one NMEA
 * sentence of a drive computed from a short speed profile: 10 fixes a second, heading north,
 * $GPRMC and $GPGGA as a u-blox receiver writes them. An FTDI chip's two status bytes go before
 * each packet. After the drive a read returns nothing after its timeout; an interrupt ends the
 * wait. A bulk transfer works only on a claimed interface. Robolectric's own connection shadow
 * cannot answer a bulk IN read.
 */
package ru.jaltelio.Shepherd10

import android.content.Context
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants.USB_DIR_IN
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.IUsbSerialReader
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.min

object GpsReceiver {
    const val BULK = 2
    const val INTERRUPT = 3

    /** Vendor and product ids of the chips; each chip's interfaces: class, then endpoint address and type pairs. */
    val chips = mapOf(
        "PL2303" to intArrayOf(0x067b, 0x2303),
        "FTDI" to intArrayOf(0x0403, 0x6001),
        "FT231X" to intArrayOf(0x0403, 0x6015),
        "CP210X" to intArrayOf(0x10c4, 0xea60),
        "CH340" to intArrayOf(0x1a86, 0x7523),
        "ARDUINO" to intArrayOf(0x2341, 0x0043),
        "TEENSY" to intArrayOf(0x16c0, 0x0483)
    )

    private fun interfacesOf(vendorId: Int): List<IntArray> = when (vendorId) {
        0x067b -> listOf(intArrayOf(0xff, 0x81, INTERRUPT, 0x02, BULK, 0x83, BULK))
        0x1a86 -> listOf(intArrayOf(0xff, 0x82, BULK, 0x02, BULK, 0x81, INTERRUPT))
        0x2341, 0x16c0 -> listOf(intArrayOf(2, 0x82, INTERRUPT), intArrayOf(10, 0x04, BULK, 0x83, BULK))
        else -> listOf(intArrayOf(0xff, 0x81, BULK, 0x02, BULK))
    }

    /** requestType, request, value, index, then the data of an OUT request. */
    val requests = CopyOnWriteArrayList<List<Int>>()
    val written = ByteArrayOutputStream()
    val sentences = ConcurrentLinkedDeque<String>()
    val read = ByteArrayOutputStream()
    var closed = false
    /** The ids of the claimed interfaces, and the interface id of each endpoint address. */
    val claimed: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    private val interfaceOf = HashMap<Int, Int>()
    private var statusBytes = false

    /**
     * Plugs the device in with USB permission. The profile is pairs of seconds and km/h; the speed
     * goes linearly between them.
     */
    fun plug(context: Context, vendorId: Int, productId: Int, profile: FloatArray) {
        requests.clear()
        written.reset()
        read.reset()
        closed = false
        claimed.clear()
        interfaceOf.clear()
        statusBytes = vendorId == 0x0403
        val interfaces = interfacesOf(vendorId).mapIndexed { id, spec ->
            val usbI = UsbInterface(id, 0, null, spec[0], 0, 0)
            usbI.setEndpoints(Array(spec.size / 2) { UsbEndpoint(spec[1 + 2 * it], spec[2 + 2 * it], 64, 1) })
            for (k in 1 until spec.size step 2) interfaceOf[spec[k]] = id
            usbI
        }
        val configuration = UsbConfiguration(1, null, 0x80, 50)
        configuration.setInterfaces(interfaces.toTypedArray())
        val device = UsbDevice.Builder(
            "/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0, "Stand-in", "GPS receiver", "1.0",
            arrayOf(configuration), "1", false, false, false, false, false
        ).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "1"
        })
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        shadowOf(manager).addOrUpdateUsbDevice(device, true)
        sentences.clear()
        sentences.addAll(drive(profile))
    }

    /** The drive: from 55°45' N, 37°37' E northward, one RMC and one GGA a fix. */
    fun drive(profile: FloatArray): List<String> {
        val out = ArrayList<String>()
        var meters = 0.0
        val end = profile[profile.size - 2]
        var fix = 0
        while (fix / 10f <= end) {
            val t = fix / 10f
            var k = 0
            while (k + 3 < profile.size && profile[k + 2] < t) k += 2
            val speed = if (k + 3 < profile.size)
                profile[k + 1] + (profile[k + 3] - profile[k + 1]) * (t - profile[k]) / (profile[k + 2] - profile[k])
            else profile[k + 1]
            val cs = (8 * 3600 + 30 * 60) * 100 + fix * 10
            val time = String.format("%02d%02d%02d.%02d", cs / 360000, cs / 6000 % 60, cs / 100 % 60, cs % 100)
            val lat = String.format(Locale.US, "55%08.5f", 45 + meters / 1852)
            val lon = "03737.00000"
            out.add(nmea("GPRMC,$time,A,$lat,N,$lon,E," + String.format(Locale.US, "%.3f", speed / 1.852) + ",0.00,151226,,,A"))
            out.add(nmea("GPGGA,$time,$lat,N,$lon,E,1,08,0.9,150.0,M,14.0,M,,"))
            meters += speed / 36.0
            fix++
        }
        return out
    }

    fun nmea(body: String): String {
        var sum = 0
        for (c in body) sum = sum xor c.code
        return "$" + body + String.format("*%02X\r\n", sum)
    }

    fun control(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int): Int {
        val out = requestType and USB_DIR_IN == 0
        requests.add(listOf(requestType, request, value, index) + if (out && buffer != null) buffer.take(length).map { it.toInt() and 0xff } else listOf())
        return length
    }

    fun bulk(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        if (interfaceOf[endpoint.address] !in claimed) return -1
        if (endpoint.direction != USB_DIR_IN) {
            written.write(buffer, 0, length)
            return length
        }
        val sentence = sentences.poll()
        if (sentence == null) {
            try {
                Thread.sleep(timeout.toLong())
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
            return -1
        }
        val data = sentence.toByteArray(Charsets.US_ASCII)
        read.write(data)
        if (!statusBytes) {
            data.copyInto(buffer)
            return data.size
        }
        var n = 0
        var offset = 0
        while (offset < data.size) {
            val chunk = min(data.size - offset, endpoint.maxPacketSize - 2)
            buffer[n] = 0x01
            buffer[n + 1] = 0x60
            data.copyInto(buffer, n + 2, offset, offset + chunk)
            n += chunk + 2
            offset += chunk
        }
        return n
    }
}

@Implements(UsbDeviceConnection::class)
class ShadowGpsConnection {
    /**
     * Always claims the interface and returns true, with force ignored, unlike
     * UsbDeviceConnection, which returns false when the interface cannot be claimed.
     */
    @Implementation
    fun claimInterface(usbInterface: UsbInterface, force: Boolean): Boolean {
        GpsReceiver.claimed.add(usbInterface.id)
        return true
    }

    @Implementation
    fun releaseInterface(usbInterface: UsbInterface) = GpsReceiver.claimed.remove(usbInterface.id)

    /**
     * Ignores timeout and always returns length. For an IN request it leaves buffer as it was,
     * unlike UsbDeviceConnection, where the device's reply is written into buffer.
     */
    @Implementation
    fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int) =
        GpsReceiver.control(requestType, request, value, index, buffer, length)

    /**
     * An IN read ignores length and copies the whole sentence, with FTDI status bytes if any, into
     * buffer. UsbDeviceConnection, by contrast, reads at most length bytes.
     */
    @Implementation
    fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int) =
        GpsReceiver.bulk(endpoint, buffer, length, timeout)

    /**
     * Only raises the closed flag, and the transfers above keep answering afterwards. A real
     * UsbDeviceConnection cannot transfer once it is closed.
     */
    @Implementation
    fun close() {
        GpsReceiver.closed = true
    }
}
