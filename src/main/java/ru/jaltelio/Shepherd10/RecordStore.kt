/*
 * Stores each run as one row of a SQLite table, keyed by an autoincrement id and stamped with the
 * save time as text. save writes a row and logs it. readRecords selects the rows newer than a
 * given time string and returns them as strings. Both depend on the fixed-width time format, under
 * which string comparison orders times correctly.
 */
package ru.jaltelio.Shepherd10

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The database of runs. saveGraph saves each run; sharing reads those saved after the server's
 * checkpoint.
 */
class RecordStore(context: Context, private val log: Logger) :
    SQLiteOpenHelper(context, "shepherd.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE records (id INTEGER PRIMARY KEY AUTOINCREMENT, time TEXT, result REAL, " +
                "avgsat REAL, avghdop REAL, rise REAL, car TEXT, dist60 REAL, dist100 REAL, " +
                "time402 REAL, speed402 REAL, chain TEXT)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** time100 is the 0-100 time; speeds, the speed samples, are kept as the chain. */
    fun save(
        speeds: FloatArray, avgsat: Float, avghdop: Float, rise: Float, time100: Float, car: String,
        dist60: Float, dist100: Float, time402: Float, speed402: Float
    ) {
        val values = ContentValues()
        // The time has one-second resolution, so runs saved in the same second share a time and
        // are told apart only by id.
        values.put("time", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()))
        values.put("result", time100)
        values.put("avgsat", avgsat)
        values.put("avghdop", avghdop)
        values.put("rise", rise)
        values.put("car", car)
        values.put("dist60", dist60)
        values.put("dist100", dist100)
        values.put("time402", time402)
        values.put("speed402", speed402)
        // Digits, '.' and '_' only: sharing posts the chain as it is
        values.put("chain", speeds.joinToString("_") { String.format(Locale.US, "%.1f", it) })
        // For speeds 0, 12.5 and 25 the chain is 0.0_12.5_25.0; with no speeds it is an empty
        // string. insertOrThrow throws on failure, so the log line is written only after a row is
        // stored.
        writableDatabase.insertOrThrow("records", null, values)
        log.log("Record stored")
    }

    /** The records saved after checkpoint, oldest first, each as time, result, chain and car. */
    fun readRecords(checkpoint: String): Array<Array<String>> {
        // The comparison is strict, so a row saved in the same second as checkpoint is left out.
        // An empty checkpoint sorts before every time and returns all rows.
        readableDatabase.rawQuery(
            "SELECT time, result, chain, car FROM records WHERE time > ? ORDER BY time, id", arrayOf(checkpoint)
        ).use { c ->
            return Array(c.count) {
                // Each element of the array advances the cursor by one row, in query order.
                c.moveToNext()
                arrayOf(c.getString(0), String.format(Locale.US, "%.1f", c.getFloat(1)), c.getString(2), c.getString(3))
            }
        }
    }
}
