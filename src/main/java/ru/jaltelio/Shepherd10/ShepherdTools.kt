/*
 * Holds top-level helpers for coordinate distance, MD5 hashing, chart rendering and server
 * exchange. saveGraph draws sampled values into a PNG and then stores the same values through
 * RecordStore. syncCheckpoint, sendRecords and requestRating each call getServerUrl() and send the
 * MD5 of the device's ANDROID_ID as a header. They report results through the Logger or through
 * broadcasts sent with BROADCAST_PERMISSION. They block on network I/O and sleeps, and they stop
 * early once the calling thread is interrupted; every failure is logged or swallowed instead of
 * thrown.
 */
package ru.jaltelio.Shepherd10

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Environment
import android.provider.Settings
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.lang.Thread.sleep
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.abs
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Parses each string as whole degrees (2 digits for latitude, 3 for longitude) followed by minutes
 * up to index 10, so every string must have at least 10 characters. Any parse failure leaves
 * distance at 0 and the function returns 0. Example: "5530.00000" gives 55 + 30/60 = 55.5 degrees.
 */
fun distance(
	lat0: String,
	lon0: String,
	lat1: String,
	lon1: String,
	altitude: Float
): Float {
	// The sphere radius is in kilometres, so altitude is added as kilometres too.
	val radius = 6371.0F + altitude
	var lat0Deg: Float
	var lon0Deg: Float
	var lat1Deg: Float
	var lon1Deg: Float
	var northSouth: Double
	var eastWest: Double

	// Coordinates come as whole degrees followed by minutes
	var distance = 0.0

	try {
		lat0Deg =
			lat0.substring(0, 2).toFloat() +
			lat0.substring(2, 10).toFloat() / 60
		lon0Deg =
			lon0.substring(0, 3).toFloat() +
			lon0.substring(3, 10).toFloat() / 60

		lat1Deg =
			lat1.substring(0, 2).toFloat() +
			lat1.substring(2, 10).toFloat() / 60
		lon1Deg =
			lon1.substring(0, 3).toFloat() +
			lon1.substring(3, 10).toFloat() / 60

		// Each component is the radius times the sine of an angular difference; a latitude change
		// of 0.01 degree at radius 6371 gives about 1.112 km.
		northSouth = radius * sin(abs(lat0Deg - lat1Deg) * Math.PI / 180)
		eastWest = radius * sin(abs(lon0Deg - lon1Deg) * Math.PI / 360)
		distance = sqrt(northSouth * northSouth + eastWest * eastWest)
	} catch (ex: Exception) {
	}

	// Converts kilometres to metres, so 1.112 km is returned as about 1112.
	return (distance * 1000).toFloat()
}

/**
 * Returns the lowercase hex MD5 of the UTF-8 bytes, or "" if hashing throws.
 */
fun md5(s: String): String {
	var digest: MessageDigest
	try {
		digest = MessageDigest.getInstance("MD5")
		digest.update(s.toByteArray(charset("UTF-8")))
		val messageDigest = digest.digest()
		// Signum 1 reads the 16 digest bytes as a non-negative number, so the hex has no minus
		// sign.
		val number = BigInteger(1, messageDigest)
		var md5 = number.toString(16)
		// BigInteger drops leading zeros, so the hex is left-padded back to the full 32 digits.
		while (md5.length < 32) md5 = "0$md5"
		return md5
	} catch (e: Exception) {
	}
	return ""
}

/**
 * The image and the database record are written in separate try blocks, so a failed image still
 * lets the record be saved. maxTime stays 0 when no sample reaches 100.
 */
fun saveGraph(
	cxt: Context,
	Log: Logger,
	Pr: SharedPreferences,
	param: FloatArray,
	avgsat: Float,
	avghdop: Float,
	rise: Float,
	car: String,
	distance: Float,
	distance2: Float,
	mDeltaTime: Float,
	mSpeed: Float
) {
	// z scales every coordinate and text size, giving a 512x256 bitmap when the zoom preference is
	// on.
	val z = if (Pr.getBoolean("zoom", false)) 2f else 1f

	val bmp = Bitmap.createBitmap(
		(256 * z).toInt(), (128 * z).toInt(), Bitmap.Config.ARGB_8888
	)

	// ts labels the chart and also names the file, and this pattern contains only digits and
	// dashes.
	val df = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss")
	val ts = df.format(Date())
	var maxp = ""
	var maxTime = 0f

	try {
		val canvas = Canvas(bmp)
		val paint = Paint()
		paint.textSize = 12 * z
		paint.textScaleX = 1f
		paint.isAntiAlias = true

		paint.color = Color.BLUE
		canvas.drawText(
			"Shepherd 1.0 / " + Pr.getString(
				"nickname", ""
			), 0f, 12f * z, paint
		)

		paint.color = Color.GREEN
		paint.textScaleX = 0.75f
		canvas.drawText(ts, 0f, 24f * z, paint)

		paint.textScaleX = 1f
		paint.color = Color.MAGENTA
		canvas.drawText(
			"Avg sat/HDOP: " + java.lang.String.format(
				"%.1f", avgsat
			) + "/" + java.lang.String.format("%.1f", avghdop), 115f * z, 
				24f * z, paint
		)
		paint.textScaleX = 0.75f
		canvas.drawText(
			"Rise: " + java.lang.String.format("%.1f", rise), 200f * z,
				12f * z, paint
		)

		paint.textScaleX = 1f
		paint.color = Color.MAGENTA
		canvas.drawText(car, 157f * z, 123f * z, paint)

		// The side panel with the 402m time and speed is drawn only when mDeltaTime exceeds 10.
		if (mDeltaTime > 10) {
			paint.textScaleX = 0.5f
			canvas.drawText("402m", 157f * z, 78f * z, paint)
			canvas.drawText(
				java.lang.String.format("%.1f", mDeltaTime) + "s", 
				157f * z, 90f * z, paint
			)
			canvas.drawText(
				java.lang.String.format("%.1f", mSpeed) + "km\\h",
				157f * z, 103f * z, paint
			)
			paint.textScaleX = 1f
		}

		paint.color = Color.DKGRAY
		canvas.drawLine(5f * z, 25f * z, 250f * z, 25f * z, paint)
		canvas.drawLine(5f * z, 65f * z, 250f * z, 65f * z, paint)

		canvas.drawLine(55f * z, 125f * z, 55f * z, 25f * z, paint)
		canvas.drawLine(105f * z, 125f * z, 105f * z, 25f * z, paint)
		canvas.drawLine(155f * z, 125f * z, 155f * z, 25f * z, paint)
		canvas.drawLine(205f * z, 125f * z, 205f * z, 25f * z, paint)

		// The plot origin is (5,125) in unscaled units. Each sample is drawn one unscaled pixel to
		// the right of the last, at height 125 - f, so a value of 100 reaches the top line at 25.
		var yp = 125f * z
		var y: Float
		var xp = 5f * z
		var x = 5f * z
		var showDist = true
		var showMax = true
		paint.color = Color.GRAY
		canvas.drawLine(xp, yp, 250 * z, 125f * z, paint)
		canvas.drawLine(xp, yp, xp, 25 * z, paint)
		for (f in param) {
			y = (125f - f) * z
			// Samples are drawn at x = 5..249, so at most 245 of them appear.
			if (x >= 250 * z) break
			// A zero after the first sample ends the curve, so trailing zeros in param are not
			// plotted.
			if ((x >= 6 * z) && (f == 0f)) break
			paint.color = Color.RED
			canvas.drawLine(x - z, yp, x, y, paint)
			x += z

			// Only the first sample reaching 60 gets a label. (x - 6z)/z equals that sample's
			// index, which is scaled by 0.1; for example, index 40 is shown as 4.0.
			if (f >= 60) {
				if (showDist) {
					paint.color = Color.BLACK
					canvas.drawRect(
						x + z, 67f * z, x + 20 * z, 93f * z, paint
					)
					paint.color = Color.GREEN
					paint.textScaleX = 0.75f
					canvas.drawText(
						String.format("%.1f", (x - 5 * z - z) / z * 0.1f), 
						x + z, 78f * z, paint
					)
					paint.textScaleX = 0.5f
					canvas.drawText(
						String.format("%.1f", distance) + "m", x + z + 1,
							90f * z, paint
					)
					paint.textScaleX = 1f
					showDist = false
				}
			}

			if (f >= 100) {
				if (showMax) {
					paint.color = Color.BLUE
					canvas.drawRect(
						x + z, 27f * z, x + 33 * z, 53f * z, paint
					)
					paint.color = Color.YELLOW
					paint.textScaleX = 1.25f
					// Uses the same index-times-0.1 rule as the 60 label. The value also goes into
					// the file name and into the stored record.
					maxTime = (x - 5 * z - z) / z * 0.1f
					maxp = String.format("%.1f", maxTime)
					canvas.drawText(maxp, x + z, 38f * z, paint)
					paint.textScaleX = 0.5f
					canvas.drawText(
						String.format("%.1f", distance2) + "m", x + z + 1,
							50f * z, paint
					)
					paint.textScaleX = 1f
					showMax = false
				}
			}
			yp = y
		}

		val sd = Environment.getExternalStoragePublicDirectory(
			Environment.DIRECTORY_DOCUMENTS
		)
		// maxp is empty when no sample reached 100, which leaves empty parentheses in the name.
		val image = File(sd.absolutePath + "/Shepherd/img", "$ts($maxp).png")
		image.parentFile.mkdirs()
		image.createNewFile()
		image.setReadable(true, false)
		val fout = FileOutputStream(image, true)
		bmp.compress(Bitmap.CompressFormat.PNG, 100, fout)
		// The bitmap is recycled only after compress has written all the PNG bytes.
		bmp.recycle()
		fout.close()

		Log.log("Graph stored - $ts")
	} catch (ex: Exception) {
		ex.printStackTrace()
		Log.log("Graph storing exception ${ex.message}")
	}

	try {
		// A RecordStore is opened for each call and closed right after the single save.
		val records = RecordStore(cxt, Log)
		records.save(
			param,
			avgsat,
			avghdop,
			rise,
			maxTime,
			car,
			distance,
			distance2,
			mDeltaTime,
			mSpeed
		)
		records.close()
	} catch (ex: Exception) {
		ex.printStackTrace()
		Log.log("DB storing exception ${ex.message}")
	}
}

/**
 * Broadcasts the server's first reply line as the Checkpoint extra, but only after a 200 response
 * whose line has exactly 19 characters. Nineteen is the length of the timestamp pattern used in
 * saveGraph. Every other outcome is logged and returns with no broadcast.
 */
fun syncCheckpoint(Log: Logger, cxt: Context) {
	var ts = ""
	Log.log("Sharing started ...")
	try {
		val url = URL(getServerUrl())
		val conn = url.openConnection() as HttpURLConnection
		conn.requestMethod = "GET"
		conn.connectTimeout = 10000
		conn.doInput = true
		val aid = Settings.Secure.getString(
			cxt.contentResolver,
			Settings.Secure.ANDROID_ID
		)
		conn.setRequestProperty("Hash", md5(aid))
		conn.connect()

		if (Thread.interrupted()) return
		val code = conn.responseCode
		if (code == HttpURLConnection.HTTP_OK) {
			val ms = conn.inputStream
			val rd = BufferedReader(
				InputStreamReader(ms, "UTF-8")
			)
			// An empty body yields no line, which throws here and is logged as a handshake error.
			ts = rd.readLine()
			if (ts.length != 19) {
				Log.log("Bad srv date $ts")
				return
			}
			Log.log("Last seen $ts")
		} else {
			Log.log("No server $code")
			return
		}
	} catch (e: Exception) {
		Log.log("Share error at handshake ${e.message}")
		return
	}

	var intent = Intent("ru.jaltelio.Shepherd10.action.ShareCheckpoint")
	intent.putExtra("Checkpoint", ts)
	cxt.sendBroadcast(intent, BROADCAST_PERMISSION)
}


/**
 * Posts each record in its own request and stops at the first failure or interrupt, so later
 * records are not sent. Each record needs at least four fields. Fields 0 and 3 are URL-encoded,
 * while fields 1 and 2 are placed in the body as they are.
 */
fun sendRecords(
	Log: Logger, cxt: Context, recs: Array<Array<String>>, nick: String
) {
	Log.log("Sharing " + recs.size + " records")
	var s: String
	var url: URL
	var conn: HttpURLConnection
	var message: OutputStream
	var ok: Boolean
	for (rec in recs) {
		try {
			ok = false
			if (Thread.interrupted()) return
			url = URL(getServerUrl())
			conn = url.openConnection() as HttpURLConnection
			conn.requestMethod = "POST"
			conn.connectTimeout = 10000
			conn.doInput = true
			val id = Settings.Secure.getString(
				cxt.contentResolver,
				Settings.Secure.ANDROID_ID
			)
			conn.setRequestProperty(
				"HASH", md5(id)
			)
			conn.setRequestProperty(
				"NICK",
				URLEncoder.encode(nick, "UTF-8")
			)
			// doOutput must be set before outputStream is requested, and the request body is
			// written before the response code is read.
			conn.doOutput = true
			message = conn.outputStream
			s = "kogda=" + URLEncoder.encode(rec[0], "UTF-8") + "&chto=" +
				rec[1] + "&chain=" + rec[2] + "&car=" +
				URLEncoder.encode(rec[3], "UTF-8")
			message.write(s.toByteArray(charset("UTF-8")))
			conn.connect()

			if (Thread.interrupted()) return
			val code = conn.responseCode
			if (code == HttpURLConnection.HTTP_OK) {
				val ms = conn.inputStream
				val rd = BufferedReader(
					InputStreamReader(ms, "UTF-8")
				)
				val reply: String? = rd.readLine()
				// Only a first reply line of exactly "+" counts as success; a missing line is
				// logged as an error with null.
				if (reply == "+") {
					ok = true
				} else {
					s = "Sharing error: $reply"
				}
			} else {
				s = "No server at stage2 $code"
			}
			if (!ok) {
				Log.log(s)
				return
			}
		} catch (e: Exception) {
			Log.log("Share error at rec ${rec[0]} ${e.message}")
			return
		}
	}
}


fun isStorageMounted(): Boolean {
	return (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState())
}

/**
 * Always returns an array of len bytes, and any part not read stays zero. Exceptions from the
 * stream are swallowed, which leaves the bytes read so far.
 */
fun readFully(IS: InputStream, len: Int): ByteArray {
	val buf = ByteArray(len)
	var c = 0
	var attempts = 0
	try {
		// Gives up after 100 reads, on an empty read or at the stream's end
		while (c < len) {
			val read = IS.read(buf, c, len - c)
			if (read < 0) break
			c += read
			// The check runs after the counter is incremented, so the loop ends after the 101st
			// read.
			if (++attempts > 100) {
				break
			}
			if (read == 0) {
				break
			}
		}
	} catch (_: Exception) {
	}
	return buf
}

// Held only by apps signed as this one; the app's broadcasts are sent and received with it.
const val BROADCAST_PERMISSION = "ru.jaltelio.Shepherd10.permission.BROADCAST"

/**
 * All three network functions send their requests to this single endpoint.
 */
fun getServerUrl(): String {
	return "http://www.server.example/a.php"
}

/**
 * The reply starts with four ASCII decimal fields of 4, 6, 4 and 6 bytes, followed by blobs of
 * those sizes. For example, "0012" declares a 12-byte text. The first advert is shown for about
 * 5.5 s when its text is non-empty, the second for about 7.8 s, and then an empty advert is
 * broadcast.
 */
fun requestRating(Log: Logger, cxt: Context) {
	var ok: Boolean
	Log.log("Rating request ...")
	try {
		ok = true
		val url = URL(getServerUrl())
		val conn = url.openConnection() as HttpURLConnection
		conn.requestMethod = "GET"
		conn.connectTimeout = 10000
		conn.doInput = true
		conn.setRequestProperty(
			"Hash", md5(
				Settings.Secure.getString(
					cxt.contentResolver,
					Settings.Secure.ANDROID_ID
				)
			)
		)
		// The DONATE header carries the same fixed hash on every request.
		conn.setRequestProperty("DONATE", md5("Why no?"))
		conn.connect()

		var intent: Intent
		if (Thread.interrupted()) return
		val code = conn.responseCode
		if (code == HttpURLConnection.HTTP_OK) {
			val ms = conn.inputStream
			// A short or non-numeric field makes toInt throw, which is caught and logged as a
			// rating error.
			var len = String(readFully(ms, 4)).toInt()
			val imglen = String(readFully(ms, 6)).toInt()
			val len2 = String(readFully(ms, 4)).toInt()
			val img2len = String(readFully(ms, 6)).toInt()
			// The four declared lengths together must stay within 199999 bytes before any blob is
			// read.
			if (len + imglen + len2 + img2len > 199999) {
				Log.log("bAd")
				return
			}
			var ad = String(readFully(ms, len))
			val i2 = readFully(ms, imglen)
			val ad2 = String(readFully(ms, len2))
			// len is reused as the delay in milliseconds once its length value has been used.
			len = 1111
			val i3 = readFully(ms, img2len)
			if (Thread.interrupted()) return

			if (ad != "") {
				intent = Intent("ru.jaltelio.Shepherd10.action.advert")
				intent.putExtra("url", ad)
				intent.putExtra("png", i2)
				cxt.sendBroadcast(intent, BROADCAST_PERMISSION)
				sleep(len.toLong())
				// isInterrupted leaves the interrupt flag set, whereas the interrupted() checks
				// further down clear it.
				if (Thread.currentThread().isInterrupted) return
				sleep(len.toLong())
				if (Thread.currentThread().isInterrupted) return
				sleep(len.toLong())
				if (Thread.currentThread().isInterrupted) return
				sleep(len.toLong())
				if (Thread.currentThread().isInterrupted) return
				sleep(len.toLong())
				if (Thread.currentThread().isInterrupted) return
			}

			intent = Intent("ru.jaltelio.Shepherd10.action.advert")
			intent.putExtra("url", ad2)
			intent.putExtra("png", i3)
			cxt.sendBroadcast(intent, BROADCAST_PERMISSION)
			sleep(len.toLong())
			if (Thread.interrupted()) return
			sleep(len.toLong())
			if (Thread.interrupted()) return
			sleep(len.toLong())
			if (Thread.interrupted()) return
			sleep(len.toLong())
			if (Thread.interrupted()) return
			sleep(len.toLong())
			if (Thread.interrupted()) return
			sleep(len.toLong())
			if (Thread.interrupted()) return
			sleep(len.toLong())
			if (Thread.interrupted()) return
			// The empty url and zero-length png tell receivers to clear the advert.
			intent = Intent("ru.jaltelio.Shepherd10.action.advert")
			intent.putExtra("url", "")
			intent.putExtra("png", ByteArray(0))
			cxt.sendBroadcast(intent, BROADCAST_PERMISSION)
		} else {
			ok = false
		}
		// ok becomes false only when the response status is not 200.
		if (!ok) {
			if (!Thread.interrupted()) Log.log("No server $code")
			return
		}
	} catch (e: Exception) {
		if (!Thread.interrupted()) Log.log(
			"Share error at rating request ${e.message}"
		)
		return
	}
}
