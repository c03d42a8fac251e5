/*
 * Shows live speed from GPS sentences and times acceleration runs, storing each finished run's
 * speed curve. NMEA sentences arrive by broadcast: RMC sentences drive the speed display and a
 * phase machine, and GGA sentences feed the satellite, HDOP and altitude averages that are saved
 * with a run. A start button launches the tracker thread plus optional sharing and ad threads. Two
 * further receivers show ad images and send stored records for a checkpoint. Run state lives in
 * activity fields that are reset each time the car stops.
 */
package ru.jaltelio.Shepherd10

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import java.util.Locale

/**
 * Every receiver and click handler runs on the main thread and mutates the run fields below, so
 * they need no locking among themselves.
 */
@Suppress("DEPRECATION", "SENSELESS_COMPARISON", "UNUSED_LAMBDA_EXPRESSION")
class Activity0 : AppCompatActivity() {
	var isStopped = false
	var isSpeedPrecision = false
	var isShareEnabled = false
	var isReached60 = false
	var isReached100 = false
	var isReached402 = false
	var isAdActive = false
	var tracking = false
	var altitude = 0f
	/**
	 * Summed only while phase is 2 and divided by satelliteCount when a run is saved.
	 */
	var satelliteSum = 0f
	var satelliteCount = 0f
	var hdopSum = 0f
	var hdopCount = 0f
	/**
	 * Counts RMC samples in the current run. Times are shown as sampleCount / 10 seconds, so 25
	 * samples read as "2.5s".
	 */
	var sampleCount = 0
	var timeShift = 0
	var maxSpeed = 0f
	var dist60 = 0f
	var dist100 = 0f
	var time402 = 0f
	var speed402 = 0f
	/**
	 * Updated on every stationary fix, so it holds the last point before the car moved and serves
	 * as the run's start for distances.
	 */
	var lastLat = ""
	var lastLon = ""
	/**
	 * Number of upcoming samples that skip the speed display, so a milestone time stays readable.
	 * For example, 11 hides the next 11 readings.
	 */
	var warmup = 0
	/**
	 * 0 is before any fix, 1 is stopped, 2 is running and 3 is a finished run that ignores samples
	 * until the next stop.
	 */
	var phase = 0
	var comment = ""
	var adUrl = "http://adserver.example/shepherd.htm"
	/**
	 * Zero means unset; the first GGA altitude of a run fills it in.
	 */
	var baseAltitude = 0f
	lateinit var mLog: Logger
	lateinit var cxt: Context
	lateinit var tracker: GpsTrackActivity
	/**
	 * Each thread stays uninitialized until its feature starts. onDestroy and the movement branch
	 * wrap access in try blocks because reading an unset lateinit throws.
	 */
	lateinit var hThread: Thread
	lateinit var hThreadShare: Thread
	lateinit var hThreadShare2: Thread
	lateinit var hAdThread: Thread
	lateinit var pref: SharedPreferences
	/**
	 * Sized 256 so that sampleCount, capped at 250 by the phase 3 cutoff, always indexes within
	 * bounds.
	 */
	lateinit var speedata: FloatArray
	lateinit var recs: Array<Array<String>>
	private val viewCache = HashMap<Int, View>()
	/**
	 * Looks an id up once and reuses the view afterwards; the !! throws if the layout has no such
	 * id.
	 */
	fun findCachedView(i: Int): View {
		var result = viewCache[i]
		if (result == null) {
			result = findViewById(i)
			viewCache[i] = result
		}
		return result!!
	}

	fun startTracker() {
		tracker.startGpsTracking()
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity0_layout)
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false)
		pref = PreferenceManager.getDefaultSharedPreferences(this)
		isSpeedPrecision = pref.getBoolean("speed_prec", false)
		isShareEnabled = pref.getBoolean("share", false)
		try {
			// If the stored value cannot be parsed, timeShift stays 0 rather than the default 3.
			val i = pref.getString("timeshift", "3")
			timeShift = i.toInt()
		} catch (e: Exception) {
		}
		if (pref.getBoolean("hide_buy", false)) {
			(findCachedView(R.id.MyTesto) as Button).visibility = View.INVISIBLE
		}

		// A result other than 0 (PERMISSION_GRANTED) means the permission is missing, so it is
		// requested.
		if (ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != 0) {
			ActivityCompat.requestPermissions(this, arrayOf("android.permission.READ_EXTERNAL_STORAGE"), 23456)
		}
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			ActivityCompat.requestPermissions(this, arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"), 23456)
		}
		(findCachedView(R.id.MySettings) as Button).setOnClickListener {
			val result = Intent(this, PrefActivity::class.java)
			startActivity(result)
		}

		(findCachedView(R.id.Reklama) as ImageView).setOnClickListener {
			startActivity(
					Intent(
							Intent.ACTION_VIEW, Uri.parse(
							adUrl
					)
					)
			)
		}

		(findCachedView(R.id.Comment) as EditText).setOnEditorActionListener { _, actionId, _ ->
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				val inputManager = cxt.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
				inputManager.hideSoftInputFromWindow(
						(findCachedView(R.id.Comment) as EditText).windowToken, InputMethodManager.HIDE_NOT_ALWAYS
				)
				true
			} else {
				false
			}
		}
		(findCachedView(R.id.MyButton) as Button).setOnClickListener {
			mLog.write("Connecting ...")
			// The ad request thread starts only when isAdActive is false, so at most one runs at a
			// time; the flag is cleared again when an ad is dismissed.
			if (isShareEnabled) {
				hThreadShare = Thread { syncCheckpoint(mLog, cxt) }
				hThreadShare.start()
				if (isShareEnabled && !isAdActive) {
					isAdActive = true
					hAdThread = Thread { requestRating(mLog, cxt) }
					hAdThread.start()
				}
			}
			// A fresh buffer and tracker are built on each start, and the tracker runs on its own
			// thread so the click returns at once.
			speedata = FloatArray(256)
			val ctx = applicationContext
			tracker = GpsTrackActivity(ctx, mLog)
			hThread = Thread(Runnable { startTracker() })
			hThread.start()
			tracking = true
			(findCachedView(R.id.MyButton) as Button).visibility = View.INVISIBLE
			(findCachedView(R.id.MySettings) as Button).visibility = View.INVISIBLE
			(findCachedView(R.id.Comment) as EditText).visibility = View.INVISIBLE
			(findCachedView(R.id.MyTesto) as Button).visibility = View.INVISIBLE
			// The comment is read once here and attached to every run saved afterwards.
			comment = (findCachedView(R.id.Comment) as EditText).text.toString()
		}
		// cxt and mLog are assigned after the listeners above are installed but before any of them
		// can run, because clicks and broadcasts are handled only after onCreate returns.
		cxt = applicationContext
		Toast.makeText(cxt, "Started", Toast.LENGTH_SHORT).show()
		mLog = Logger(cxt, pref)
		(findCachedView(R.id.MyTesto) as Button).setOnClickListener {
			mLog.write("Buy")
			val homeAddress = getServerUrl()
			val androidId = Settings.Secure.getString(
					cxt.contentResolver, Settings.Secure.ANDROID_ID
			)
			val myUri = Uri.parse("$homeAddress?buy=" + md5(androidId))
			startActivity(Intent(Intent.ACTION_VIEW, myUri))
		}
		// Passing BROADCAST_PERMISSION means only senders holding that permission reach this
		// receiver; the same applies to the two receivers below.
		registerReceiver(object : BroadcastReceiver() {
			override fun onReceive(context: Context, intent: Intent) {
				val dt = intent.getStringExtra("Checkpoint")
				try {
					val shepherd = RecordStore(cxt, mLog)
					// Records for the named checkpoint are read and the store is closed before
					// sending starts, and the network send runs off the main thread.
					recs = shepherd.readRecords(dt)
					shepherd.close()
					hThreadShare2 = Thread(Runnable {
						sendRecords(mLog, cxt, recs, pref.getString("nickname", ""))
					})
					hThreadShare2.start()
				} catch (e: Exception) {
					mLog.write("DB sharing exception " + e.message)
				}
			}
		}, IntentFilter("ru.jaltelio.Shepherd10.action.ShareCheckpoint"), BROADCAST_PERMISSION, null)

		registerReceiver(object : BroadcastReceiver() {
			override fun onReceive(context: android.content.Context, intent: Intent) {
				val url = intent.getStringExtra("url")
				// An empty url ends the ad: the speed text returns to its large size and a new ad
				// request is allowed again.
				if (url == "") {
					(findCachedView(R.id.MySpeed) as TextView).textSize = 160f
					(findCachedView(R.id.MySpeed) as TextView).text = "0"
					(findCachedView(R.id.Reklama) as ImageView).visibility = View.INVISIBLE
					isAdActive = false
					return
				} else {
					adUrl = url
				}
				// The image is shown only while stopped or before the first fix, so a run in
				// progress is never covered.
				if (phase == 0 || phase == 1) {
					(findCachedView(R.id.MySpeed) as TextView).textSize = 40f
					(findCachedView(R.id.MySpeed) as TextView).text = "advertising"
					try {
						val img = intent.getByteArrayExtra("png")
						val bmp = BitmapFactory.decodeByteArray(img, 0, img.size)
						(findCachedView(R.id.Reklama) as ImageView).setImageBitmap(bmp)
						(findCachedView(R.id.Reklama) as ImageView).visibility = View.VISIBLE
					} catch (e: Exception) {
						mLog.write("Ad error: " + e.message)
					}
				}
			}
		}, IntentFilter("ru.jaltelio.Shepherd10.action.advert"), BROADCAST_PERMISSION, null)


		val newDataReceiver: BroadcastReceiver = object : BroadcastReceiver() {
			override fun onReceive(context: android.content.Context, intent: Intent) {
				try {
					val dt = intent.getStringExtra("data")
					val arr = dt.split(',')
					// Characters 3–5 of a sentence such as "$GPRMC,..." give the type "RMC". RMC
					// is used only with status "A" and exactly 13 fields.
					val type = dt.substring(3, 6)
					if ((type == "RMC") && (arr[2] == "A") && (arr.size == 13)) {
						val timestr = arr[1]
						// Applies the hour shift with wraparound. For example, time "123519.00"
						// with shift 3 becomes "15:35:19.0".
						val hh = (timestr.substring(0, 2).toInt() + timeShift).mod(24)
						val hhs = hh.toString()
						val s = hhs + ":" + timestr.substring(2, 4) + ":" + timestr.substring(4, 8)
						(findCachedView(R.id.MyTime) as TextView).text = s

						if (arr[7] == "") {
							(findCachedView(R.id.MySpeed) as TextView).text = "n/a"
						} else {
							val speedstr = arr[7]
							// Field 7 is speed in knots, so 10 knots becomes 18.52 km/h.
							val speedkmh = speedstr.toFloat() * 1.852f
							if (warmup > 0) {
								warmup--
							} else {

								(findCachedView(R.id.MySpeed) as TextView).setTextColor(Color.BLACK)
								(findCachedView(R.id.MySpeed) as TextView).setBackgroundColor(Color.WHITE)
								if (isSpeedPrecision) {
									(findCachedView(R.id.MySpeed) as TextView).text = String.format(
											Locale.US, "%.1f", speedkmh
									)
								} else {
									(findCachedView(R.id.MySpeed) as TextView).text = String.format(
											Locale.US, "%.0f", speedkmh
									)
								}
							}
							// At 1 km/h or less the car counts as stopped; the isStopped flag
							// makes the save and reset below run once per stop.
							if (speedkmh <= 1.0f) {
								if (!isStopped) {
									// A finished run is saved once the car has stopped
									if (phase == 2 && maxSpeed >= 30.0f && sampleCount > 30) {
										// With no GGA samples, the count becomes 1 and the sum 0,
										// so the saved average is 0 instead of a division by zero.
										if (satelliteCount == 0f) {
											satelliteCount = 1f
											satelliteSum = satelliteCount - 1
										}
										if (hdopCount == 0f) {
											hdopCount = 1f
											hdopSum = hdopCount - 1
										}

										saveGraph(
												cxt, mLog, pref, speedata,
												satelliteSum / satelliteCount,
												hdopSum / hdopCount,
												altitude - baseAltitude, comment,
												dist60, dist100, time402, speed402
										)
									}
									baseAltitude = 0f
									altitude = 0f
									satelliteSum = 0f
									satelliteCount = 0f
									hdopSum = 0f
									hdopCount = 0f
									maxSpeed = 0f
									speedata.fill(0f)
									sampleCount = 0
									warmup = 0
									isReached60 = false
									isReached100 = false
									isReached402 = false
									dist60 = 0f
									dist100 = 0f
									time402 = 0f
									speed402 = 0f
									isStopped = true
									try {
										if (isShareEnabled && !isAdActive) {
											isAdActive = true
											hAdThread =
													Thread { requestRating(mLog, cxt) }
											hAdThread.start()
										}
									} catch (e: Exception) {
									}
								}
								phase = 1
								lastLat = arr[3]
								lastLon = arr[5]
							} else {
								// Moving hides any ad and interrupts a running record send. The
								// try also absorbs an hThreadShare2 that was never started.
								try {
									if (isAdActive) {
										(findCachedView(R.id.Reklama) as ImageView).visibility = View.INVISIBLE
										(findCachedView(R.id.MySpeed) as TextView).textSize = 160f
										isAdActive = false
										if (hThreadShare2.isAlive) {
											hThreadShare2.interrupt()
										}
									}
								} catch (e: Exception) {
								}
								// Once phase is 3, samples are ignored until the car stops and the
								// phase returns to 1.
								if (phase != 3) {
									phase = 2
									isStopped = false
									// Incremented before storing, so slot 0 always stays 0 and the
									// curve begins at index 1.
									sampleCount++
									speedata[sampleCount] = speedkmh
									if (speedkmh > maxSpeed) {
										// Max speed so far
										maxSpeed = speedkmh
									}
									// A run ends after 250 samples, or once both the 100 and 402
									// marks are reached and speed drops below the peak. It is
									// saved only if the peak exceeded 60 km/h.
									if (sampleCount >= 250 || (isReached100 && isReached402 && speedkmh < maxSpeed)) {
										phase = 3
										if (maxSpeed > 60f) {
											if (satelliteCount == 0f) {
												satelliteCount = 1f
												satelliteSum = satelliteCount - 1
											}
											if (hdopCount == 0f) {
												hdopCount = 1f
												hdopSum = hdopCount - 1
											}

											saveGraph(
													cxt, mLog, pref, speedata,
													satelliteSum / satelliteCount,
													hdopSum / hdopCount,
													altitude - baseAltitude, comment,
													dist60, dist100, time402, speed402
											)
										}
									}

									// Each milestone fires once per run. It freezes the elapsed
									// time on screen via warmup and records the distance from the
									// start point.
									if (speedkmh >= 60.0f && !isReached60) {
										(findCachedView(R.id.MySpeed) as TextView).setTextColor(Color.BLACK)
										(findCachedView(R.id.MySpeed) as TextView).setBackgroundColor(Color.GREEN)
										(findCachedView(R.id.MySpeed) as TextView).text = String.format(
												Locale.US, "%.1f", sampleCount / 10f
										) + "s"
										isReached60 = true
										warmup = 11
										dist60 = distance(
												lastLat, lastLon, arr[3], arr[5],
												(altitude + baseAltitude) / 2
										)
									}
									if (speedkmh >= 100.0f && !isReached100) {
										(findCachedView(R.id.MySpeed) as TextView).setTextColor(Color.YELLOW)
										(findCachedView(R.id.MySpeed) as TextView).setBackgroundColor(Color.BLUE)
										(findCachedView(R.id.MySpeed) as TextView).text = String.format(
												Locale.US, "%.1f", sampleCount / 10f
										) + "s"
										isReached100 = true
										warmup = 16
										dist100 = distance(
												lastLat, lastLon, arr[3], arr[5],
												(altitude + baseAltitude) / 2
										)
									}
									// The distance is measured only above 77.7 km/h. Time and
									// speed are stored when it first reaches 402.
									if (speedkmh > 77.7f && !isReached402) {
										val dist402 = distance(
												lastLat, lastLon, arr[3], arr[5],
												(altitude + baseAltitude) / 2
										)
										if (dist402 >= 402.0f) {
											(findCachedView(R.id.MySpeed) as TextView).setTextColor(Color.WHITE)
											(findCachedView(R.id.MySpeed) as TextView).setBackgroundColor(Color.BLACK)
											(findCachedView(R.id.MySpeed) as TextView).text = String.format(
													Locale.US, "%.1f", sampleCount / 10f
											) + "s"
											isReached402 = true
											warmup = 11
											time402 = sampleCount / 10f
											speed402 = speedkmh
										}
									}
								}
							}
						}
					}
					// A sentence that was RMC cannot also match here, so each broadcast updates
					// one of the two branches.
					val type2 = dt.substring(3, 6)
					if ((type2 == "GGA") && (arr.size == 15)) {
						(findCachedView(R.id.MySat) as TextView).text = arr[7]
						(findCachedView(R.id.MyHDOP) as TextView).text = arr[8]
						(findCachedView(R.id.MyAlt) as TextView).text = arr[9] + " " + arr[10]
						// Field 7 holds satellites, field 8 HDOP and field 9 altitude. Values are
						// collected only while running, so averages cover just the run.
						if (phase == 2) {
							satelliteSum += arr[7].toFloat()
							satelliteCount++
							hdopSum += arr[8].toFloat()
							hdopCount++
							altitude = arr[9].toFloat()
							if (baseAltitude == 0f) {
								baseAltitude = altitude
							}
						}
					}
				} catch (e: Exception) {
					// Any malformed sentence, such as a short time field or a non-numeric value,
					// is logged and dropped without touching later sentences.
					mLog.write("Wrong message " + e.message)
				}
			}
		}
		val intentFilter = IntentFilter("ru.jaltelio.Shepherd10.action.NEW_DATA")
		registerReceiver(newDataReceiver, intentFilter, BROADCAST_PERMISSION, null)
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.menu_activity0, menu)
		return true
	}


	override fun onDestroy() {
		val context = applicationContext
		try {
			// Each background thread gets an interrupt and up to a one-second join, so shutdown
			// can take several seconds.
			if (hAdThread.isAlive || isAdActive) {
				hAdThread.interrupt()
				hAdThread.join(1000)
			}
		} catch (e: Exception) {
		}
		try {
			if (hThreadShare.isAlive) {
				hThreadShare.interrupt()
				hThreadShare.join(1000)
			}
		} catch (e: Exception) {
		}
		try {
			if (hThreadShare2.isAlive) {
				hThreadShare2.interrupt()
				hThreadShare2.join(1000)
			}
		} catch (e: Exception) {
		}
		try {
			// The tracker gets a second after the interrupt before it is stopped. The log is
			// closed only if tracking was started.
			if (tracking) {
				hThread.interrupt()
				java.lang.Thread.sleep(1000)
				tracker.stopTracking()
				mLog.close()
			}
			Toast.makeText(context, "Finished", Toast.LENGTH_SHORT).show()
		} catch (e: Exception) {
		}
		super.onDestroy()
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		// The settings menu item is consumed without action; settings open through the MySettings
		// button instead.
		if (item.itemId == R.id.action_settings) {
			return true
		}
		return super.onOptionsItemSelected(item)
	}


	companion object {
		// Loads the 'native-lib' library when the class is initialized.
		init {
			System.loadLibrary("native-lib")
		}
	}
}
