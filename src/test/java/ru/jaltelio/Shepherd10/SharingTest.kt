/*
 * Checks what Activity0 sends to ServerStandIn when sharing is on, keyed by this device's hash. It
 * also covers the ad shown while standing still and the buy page. Records are saved through
 * RecordStore.save, and saved times have one-second resolution. So the tests sleep past a second
 * between saves that must compare as newer than a checkpoint.
 */
package ru.jaltelio.Shepherd10

import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class SharingTest {
    // md5 of Phone.ANDROID_ID
    private val hash = "17f6f9cbbe627fe6598df8bb00779f37"
    private val pl2303 = GpsReceiver.chips.getValue("PL2303")
    private val prefs = PreferenceManager.getDefaultSharedPreferences(Phone.context)
    private val log get() = File(Phone.shepherdDir, "log.txt").readText()

    @Test
    fun startSharesTheRecordsNewerThanTheServers() {
        // The nickname is expected in each post as nick.
        prefs.edit().putBoolean("share", true).putString("nickname", "Ivan Petrov").commit()
        Phone.setUp(pl2303[0], pl2303[1], floatArrayOf(0f, 0f))
        val store = RecordStore(Phone.context, Logger(Phone.context, prefs))
        store.save(floatArrayOf(0f, 50f), 8f, 0.9f, 1f, 9.5f, "old", 40f, 120f, 16.7f, 134.9f)
        val checkpoint = store.readRecords("")[0][0]
        // The server holds one entry whose kogda is the old run's time, so only later runs should
        // be sent.
        ServerStandIn.records[hash] = CopyOnWriteArrayList(listOf(mapOf("kogda" to checkpoint)))
        Thread.sleep(1100)
        // Only this run is newer than the checkpoint.
        store.save(floatArrayOf(0f, 50f, 100.5f), 8f, 0.9f, 1f, 8.2f, "new", 40f, 120f, 16.7f, 134.9f)
        var controller = Phone.tapStart()
        // Waits until the list holds the seeded entry plus one post.
        assertTrue(Phone.runUntil(10) { ServerStandIn.records.getValue(hash).size == 2 })
        val posted = ServerStandIn.records.getValue(hash)[1]
        // Car, result, chain and nickname arrive under car, chto, chain and nick. The result is
        // 8.2, as formatted by readRecords.
        assertEquals(listOf("new", "8.2", "0.0_50.0_100.5", "Ivan Petrov"), listOf("car", "chto", "chain", "nick").map { posted[it] })
        // The ad is still up: leaving stops its thread without holding the screen for seconds
        val leaving = System.currentTimeMillis()
        Phone.leave(controller)
        assertTrue(System.currentTimeMillis() - leaving < 3000)

        // A run without samples is refused, and sharing stops there
        Thread.sleep(1100)
        // Its chain is empty. It sorts before the "after" run, so sharing stops at it and never
        // reaches that run.
        store.save(floatArrayOf(), 8f, 0.9f, 1f, 0f, "empty", 0f, 0f, 0f, 0f)
        store.save(floatArrayOf(0f, 50f), 8f, 0.9f, 1f, 7.5f, "after", 40f, 120f, 16.7f, 134.9f)
        store.close()
        controller = Phone.tapStart()
        assertTrue(Phone.runUntil(10) { log.contains("Sharing error: missing chain") })
        // Lets the app run on, so that any post of the later run would have time to arrive.
        Phone.runUntil(1) { false }
        // Still two entries: neither the empty run nor the one after it was sent.
        assertEquals(2, ServerStandIn.records.getValue(hash).size)
        Phone.leave(controller)
    }

    @Test
    fun adShowsWhileStandingThenHides() {
        prefs.edit().putBoolean("share", true).commit()
        Phone.setUp(pl2303[0], pl2303[1], floatArrayOf(0f, 0f))
        // With no sentences fed, the ad comes up and the speed field shows advertising.
        GpsReceiver.sentences.clear()
        val controller = Phone.tapStart()
        val activity = controller.get()
        val ad = activity.findViewById<View>(R.id.Reklama)
        val speed = activity.findViewById<TextView>(R.id.MySpeed)
        assertTrue(Phone.runUntil(10) { ad.visibility == View.VISIBLE && speed.text == "advertising" })
        ad.performClick()
        // A click on the ad opens the server's ad page.
        assertEquals("http://www.server.example/a.php?ad=1", shadowOf(activity).nextStartedActivity.dataString)
        // The ad hides again later, and the speed field goes back to 0.
        assertTrue(Phone.runUntil(20) { ad.visibility == View.INVISIBLE && speed.text == "0" })
        Phone.leave(controller)
    }

    @Test
    fun buyOpensTheServersPageForThisDevice() {
        Phone.setUp(pl2303[0], pl2303[1], floatArrayOf(0f, 0f))
        val activity = Robolectric.buildActivity(Activity0::class.java).setup().get()
        activity.findViewById<View>(R.id.MyTesto).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The buy page address carries this device's hash as the buy parameter.
        assertEquals("http://www.server.example/a.php?buy=$hash", intent.dataString)
    }
}
