/*
 * The phone's part, for Start and the tests: a device id, mounted storage, the server's and the
 * GPS receiver's stand-ins, and the main looper run while the app works.
 */
package ru.jaltelio.Shepherd10

import android.app.Activity
import android.content.Context
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

object Phone {
    const val ANDROID_ID = "4f6c2a9e8d1b3057"

    val context: Context
        get() = RuntimeEnvironment.getApplication()

    val shepherdDir: File
        get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Shepherd")

    fun setUp(vendorId: Int, productId: Int, profile: FloatArray) {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, ANDROID_ID)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ServerStandIn.start()
        GpsReceiver.plug(context, vendorId, productId, profile)
    }

    /**
     * Launches the launcher activity from the manifest, types the comment and taps Start. On a first
     * run storage access comes only after the app has started, so Documents/Shepherd isn't there.
     */
    fun tapStart(comment: String = "", firstRun: Boolean = false): ActivityController<Activity> {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val app = Class.forName(launch.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(app, launch).setup()
        if (firstRun) shepherdDir.deleteRecursively()
        controller.get().findViewById<TextView>(R.id.Comment).text = comment
        controller.get().findViewById<View>(R.id.MyButton).performClick()
        return controller
    }

    /** The newest track file. */
    fun track() = shepherdDir.listFiles()?.filter { it.name.endsWith(".txt") && it.name != "log.txt" }?.maxByOrNull { it.name }

    /** Runs the main looper a task at a time until done() holds or the seconds pass; tells whether it held. */
    fun runUntil(seconds: Int, done: () -> Boolean): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            if (done()) return true
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
        }
        return done()
    }

    /** The drive has been read and every broadcast of it handled. */
    fun driveDone() = GpsReceiver.sentences.isEmpty() && shadowOf(Looper.getMainLooper()).isIdle

    /** Leaves the app; as Android does for a finished activity, its receivers go with it. */
    fun leave(controller: ActivityController<out Activity>) {
        // Unregisters every receiver the application shadow holds, including any registered on the
        // application context. Android unregisters only an activity's own receivers when the
        // activity is destroyed and keeps receivers registered on the application context.
        controller.pause().stop().destroy()
        shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.forEach {
            context.unregisterReceiver(it.broadcastReceiver)
        }
    }
}
