/*
 * Appends timestamped lines to a log file that is opened once, at construction. All writes go
 * through the synchronized log. update flushes. close ends logging for good, and every later call
 * is silently dropped.
 */
package ru.jaltelio.Shepherd10

import android.content.Context
import android.content.SharedPreferences
import android.os.Environment
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The app's log, Documents/Shepherd/log.txt: each line with its time. With storage mounted it
 * makes Documents/Shepherd and Documents/Shepherd/img, where the tracks and graphs go. Without
 * storage access, as on the first start before it is granted, there is no log until the next start.
 */
class Logger(context: Context, pref: SharedPreferences) {
    private var out: FileOutputStream? = null

    init {
        if (isStorageMounted()) {
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Shepherd")
            File(dir, "img").mkdirs()
            // If the open fails, out stays null and every later call does nothing.
            out = try { FileOutputStream(File(dir, "log.txt"), true) } catch (e: IOException) { null }
        }
    }

    @Synchronized
    fun log(s: String) {
        // Time to the millisecond in the default locale and time zone, with a new formatter made
        // on each call.
        val line = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(Date()) + " " + s + "\n"
        out?.write(line.toByteArray(Charsets.UTF_8))
    }

    fun write(s: String) = log(s)

    fun print(s: String) = log(s)

    @Synchronized
    fun update() {
        out?.flush()
    }

    @Synchronized
    fun close() {
        out?.close()
        out = null
    }
}
