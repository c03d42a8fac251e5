/*
 * Runs whole drives through Phone with the PL2303 ids and a float script. The tests then check
 * what the app shows and keeps: the timed results with their colours, the graph image and the
 * stored record. RecordStore's checkpoint query is also checked directly. Each test leaves the
 * activity at the end, so the next one starts fresh.
 */
package ru.jaltelio.Shepherd10

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.preference.PreferenceManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RunsTest {
    private val pl2303 = GpsReceiver.chips.getValue("PL2303")
    /**
     * This is a getter, so each use opens a new RecordStore with its own Logger.
     */
    private val records
        get() = RecordStore(Phone.context, Logger(Phone.context, PreferenceManager.getDefaultSharedPreferences(Phone.context)))

    /**
     * The !! fails the test if there is no img directory.
     */
    private fun graphs() = File(Phone.shepherdDir, "img").list()!!.toList()

    @Test
    fun runFromStandstillIsTimedAndSaved() {
        Phone.setUp(pl2303[0], pl2303[1], floatArrayOf(0f, 0f, 2f, 0f, 6f, 60f, 11f, 100f, 20f, 140f, 30f, 0f, 33f, 0f))
        val controller = Phone.tapStart("Lada Vesta", firstRun = true)
        val speed = controller.get().findViewById<TextView>(R.id.MySpeed)
        val shown = ArrayList<String>()
        assertTrue(Phone.runUntil(30) {
            val text = speed.text.toString() + " " + (speed.background as? ColorDrawable)?.color
            // Keeps each timed text, recognised by "s ", once, in the order it first shows,
            // together with its background colour.
            if (text.contains("s ") && shown.lastOrNull() != text) shown.add(text)
            Phone.driveDone()
        })
        // Samples from the last standstill: 60 km/h is passed at the 41st, 100 at the 90th, 402 m at the 167th
        assertEquals(listOf("4.1s ${Color.GREEN}", "9.0s ${Color.BLUE}", "16.7s ${Color.BLACK}"), shown)
        // One graph, whose name ends with the 0-100 time.
        assertTrue(graphs().toString(), graphs().single().endsWith("(9.0).png"))
        // An early checkpoint lets every row through, so single() checks that exactly one run was
        // saved.
        val record = records.readRecords("2000-01-01 00:00:00").single()
        assertEquals("9.0", record[1])
        // The chain starts at 0 and rises by 1.5 with each sample.
        assertTrue(record[2].startsWith("0.0_1.5_3.0_"))
        assertEquals("Lada Vesta", record[3])
        Phone.leave(controller)
    }

    @Test
    fun driveBelowThirtySavesNothing() {
        Phone.setUp(pl2303[0], pl2303[1], floatArrayOf(0f, 0f, 1f, 0f, 4f, 25f, 8f, 0f, 10f, 0f))
        val controller = Phone.tapStart()
        assertTrue(Phone.runUntil(30) { Phone.driveDone() })
        // No graph and no row are kept when the run stays under thirty.
        assertEquals(listOf<String>(), graphs())
        assertEquals(0, records.readRecords("2000-01-01 00:00:00").size)
        Phone.leave(controller)
    }

    @Test
    fun readRecordsGivesTheNewerOnesInOrder() {
        Phone.setUp(pl2303[0], pl2303[1], floatArrayOf(0f, 0f))
        val store = records
        store.save(floatArrayOf(0f, 12.5f, 25f), 8f, 0.9f, 1f, 9.5f, "old", 40f, 120f, 16.7f, 134.9f)
        // An empty string sorts before every time, so this reads every row; the only one is the
        // old run.
        val checkpoint = store.readRecords("")[0][0]
        // Waits past the second boundary, because the time column has one-second resolution and
        // readRecords compares strictly.
        Thread.sleep(1100)
        store.save(floatArrayOf(0f, 12.5f, 25f), 8f, 0.9f, 1f, 8.2f, "first", 40f, 120f, 16.7f, 134.9f)
        store.save(floatArrayOf(0f, 30f), 8f, 0.9f, 1f, 7.5f, "second", 40f, 120f, 16.7f, 134.9f)
        val newer = store.readRecords(checkpoint)
        // Both newer runs may share one second; the id order keeps them as saved.
        assertEquals(listOf("first", "second"), newer.map { it[3] })
        assertEquals(listOf("8.2", "0.0_12.5_25.0"), newer[0].slice(1..2))
        assertEquals(listOf("7.5", "0.0_30.0"), newer[1].slice(1..2))
        store.close()
    }
}
