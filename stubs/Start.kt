/*
 * The start: `mvn test -Dtest=Start [-Dchip=FTDI]` starts the app as Android does, with
 * Robolectric as the phone. It gives the device an id and mounted storage, starts the server's
 * stand-in and plugs in the GPS receiver's stand-in (PL2303 unless -Dchip names another of
 * GpsReceiver.chips), launches the launcher activity from the manifest, taps Start and runs the
 * main looper while the drive plays, then leaves the app. The user has switched sharing on in
 * Settings, so a second session shares the first one's run. It prints what the screen shows, the
 * files that the app wrote and the records that the server got, and writes the screen and the
 * graph to target/screen.png and target/graph.png.
 */
package ru.jaltelio.Shepherd10

import android.graphics.Bitmap
import android.graphics.Canvas
import android.preference.PreferenceManager
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    private val drive = floatArrayOf(0f, 0f, 2f, 0f, 6f, 60f, 11f, 100f, 20f, 140f, 30f, 0f, 33f, 0f)
    private val standstill = floatArrayOf(0f, 0f, 3f, 0f)

    @Test
    fun start() {
        // Robolectric prints every broadcast's receivers to stderr; those lines are left out here
        System.setErr(object : PrintStream(System.err, true) {
            override fun format(format: String, vararg args: Any?) = if (format.startsWith("Intent = ")) this else super.format(format, *args)
        })
        val chip = System.getProperty("chip", "PL2303").uppercase()
        val ids = GpsReceiver.chips[chip] ?: error("No chip $chip; chips: ${GpsReceiver.chips.keys}")
        PreferenceManager.getDefaultSharedPreferences(Phone.context).edit()
            .putBoolean("share", true).putString("nickname", "Start").commit()
        for (profile in listOf(drive, standstill)) {
            Phone.setUp(ids[0], ids[1], profile)
            println("$chip: Start tapped")
            val controller = Phone.tapStart("Lada Vesta")
            val activity = controller.get()
            val views = intArrayOf(R.id.MySpeed, R.id.MyTime, R.id.MySat, R.id.MyHDOP, R.id.MyAlt)
            var shown = ""
            Phone.runUntil(40) {
                val screen = views.map { activity.findViewById<TextView>(it).text.toString() }
                if (screen[0] != shown || screen[1].endsWith("0.0")) println("screen: " + screen.joinToString(" | "))
                shown = screen[0]
                Phone.driveDone()
            }
            val root = activity.window.decorView
            val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(screen))
            FileOutputStream("target/screen.png").use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Leaving the app")
            Phone.leave(controller)
        }
        Phone.shepherdDir.walk().filter { it.isFile }.forEach { println("file: $it (${it.length()} bytes)") }
        println("track ${Phone.track()} begins:\n" + Phone.track()!!.readLines().take(4).joinToString("\n"))
        println("log:\n" + File(Phone.shepherdDir, "log.txt").readText())
        File(Phone.shepherdDir, "img").listFiles()!!.forEach { it.copyTo(File("target/graph.png"), true) }
        ServerStandIn.records.forEach { (hash, records) -> records.forEach { println("server holds for $hash: $it") } }
        println("The screen is in target/screen.png, the graph in target/graph.png")
    }
}
