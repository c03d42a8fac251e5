/*
 * Runs each supported chip through start-up and checks the set-up requests, the sentences written
 * to the receiver and that the saved track matches what was read. Further tests cover a device
 * with no driver, the live display of fix data, and what leaving the screen closes. GpsReceiver
 * records control requests, written bytes and bytes read, and Phone.track gives the track file.
 */
package ru.jaltelio.Shepherd10

import android.preference.PreferenceManager
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    private val standstill = floatArrayOf(0f, 0f, 1f, 0f)
    private val pl2303 = GpsReceiver.chips.getValue("PL2303")
    private val log get() = File(Phone.shepherdDir, "log.txt").readText()

    private fun Activity0.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Builds an RMC sentence with the given time and speed in knots; the other fields stay fixed.
     */
    private fun rmc(time: String, knots: String) =
        GpsReceiver.nmea("GPRMC,$time,A,5545.00000,N,03737.00000,E,$knots,0.00,151226,,,A")

    @Test
    fun startWithEachChip() {
        // The set-up requests for 9600 8N1, as each chip's documentation gives them
        val lineCoding = listOf(0x21, 0x20, 0, 0, 0x80, 0x25, 0, 0, 0, 0, 8)
        // Each entry is request type, request, value and index, then any data bytes. FTDI at 9600
        // gives 2500 eighths, that is value 0x4138 at index 0, and 8N1 gives data value 8.
        val ftdi = listOf(listOf(0x40, 3, 0x4138, 0), listOf(0x40, 4, 8, 0))
        // The CP210x index is the interface id, 0 here. The CH340 values come from a factor of
        // 0xB20C with divisor 2, and 8N1 gives 0xC3.
        val expected = mapOf(
            "PL2303" to listOf(lineCoding), "ARDUINO" to listOf(lineCoding), "TEENSY" to listOf(lineCoding),
            "FTDI" to ftdi, "FT231X" to ftdi,
            "CP210X" to listOf(listOf(0x41, 0x1E, 0, 0, 0x80, 0x25, 0, 0), listOf(0x41, 3, 0x0800, 0)),
            "CH340" to listOf(listOf(0x40, 0x9A, 0x1312, 0xB202), listOf(0x40, 0x9A, 0x0F2C, 0x0C), listOf(0x40, 0x9A, 0x2518, 0xC3))
        )
        for ((chip, ids) in GpsReceiver.chips) {
            Phone.setUp(ids[0], ids[1], standstill)
            val controller = Phone.tapStart()
            val activity = controller.get() as Activity0
            // Waits until the script is done and the track file holds exactly as many bytes as
            // were read.
            assertTrue(chip, Phone.runUntil(10) { Phone.driveDone() && Phone.track()?.length() == GpsReceiver.read.size().toLong() })
            assertEquals(chip, "11:30:01.0", activity.text(R.id.MyTime))
            // Requests from other steps may also appear; only these must be among them.
            assertTrue(chip + GpsReceiver.requests, GpsReceiver.requests.containsAll(expected.getValue(chip)))
            val written = GpsReceiver.written.toString()
            assertTrue(chip, written.contains("\$PMTK220,100*2F\r\n") && written.contains("\$PUBX,40,RMC,0,1,0,0,0,0*46\r\n"))
            // The track must be a byte-for-byte copy of what was read.
            assertArrayEquals(chip, GpsReceiver.read.toByteArray(), Phone.track()!!.readBytes())
            Phone.leave(controller)
        }
    }

    @Test
    fun deviceWithoutDriverOpensNothing() {
        Phone.setUp(0x1234, 0x5678, standstill)
        val activity = Phone.tapStart().get() as Activity0
        // Waits for the worker thread to end, since without a driver there is nothing to track.
        activity.hThread.join(5000)
        assertFalse(activity.tracker.driver.isFound())
        // No control request and no write: UnsupportedDriver never touches the device.
        assertTrue(GpsReceiver.requests.isEmpty() && GpsReceiver.written.size() == 0)
        assertTrue(log.contains("Have no driver`s ..."))
        Phone.runUntil(1) { false }
        // The time field stays empty, because no data arrives.
        assertEquals("", activity.text(R.id.MyTime))
    }

    @Test
    fun liveDisplayShowsFixAndSkipsBrokenSentences() {
        // A shift of 5 turns 08:30:15.10 into 13:30:15.1.
        PreferenceManager.getDefaultSharedPreferences(Phone.context).edit().putString("timeshift", "5").commit()
        Phone.setUp(pl2303[0], pl2303[1], standstill)
        GpsReceiver.sentences.clear()
        GpsReceiver.sentences.add(rmc("083015.10", "27.000"))
        GpsReceiver.sentences.add(GpsReceiver.nmea("GPGGA,083015.10,5545.00000,N,03737.00000,E,1,09,1.2,151.5,M,14.0,M,,"))
        val controller = Phone.tapStart()
        val activity = controller.get() as Activity0
        assertTrue(Phone.runUntil(10) { Phone.driveDone() && activity.text(R.id.MySat) != "" })
        assertEquals("13:30:15.1", activity.text(R.id.MyTime))
        // 27 knots at 1.852 km/h each is 50.004 km/h, shown as 50 when precision is off.
        assertEquals("50", activity.text(R.id.MySpeed))
        assertEquals("09", activity.text(R.id.MySat))
        assertEquals("1.2", activity.text(R.id.MyHDOP))
        assertEquals("151.5 M", activity.text(R.id.MyAlt))

        activity.isSpeedPrecision = true
        // A malformed time field. The display is expected to skip it and log Wrong message.
        GpsReceiver.sentences.add(rmc("0x3015.20", "27.000"))
        GpsReceiver.sentences.add(rmc("083016.10", "27.500"))
        assertTrue(Phone.runUntil(10) { activity.text(R.id.MyTime) == "13:30:16.1" })
        // With precision on, 27.5 knots is 50.93 km/h, shown as 50.9.
        assertEquals("50.9", activity.text(R.id.MySpeed))
        assertTrue(log.contains("Wrong message"))
        Phone.leave(controller)
    }

    @Test
    fun leavingStopsTrackingAndClosesEverything() {
        Phone.setUp(pl2303[0], pl2303[1], standstill)
        val controller = Phone.tapStart()
        val activity = controller.get() as Activity0
        assertTrue(Phone.runUntil(10) { activity.text(R.id.MyTime) != "" })
        Phone.leave(controller)
        // After leaving, the worker thread must be stopped, the receiver closed and the track
        // channel shut.
        assertFalse(activity.hThread.isAlive)
        assertTrue(GpsReceiver.closed)
        assertFalse(activity.tracker.hfTrack.channel.isOpen)
        val logged = log
        // Logging after leaving changes nothing, because the log was closed and its stream
        // dropped.
        activity.mLog.log("after leaving")
        assertEquals(logged, log)
    }
}
