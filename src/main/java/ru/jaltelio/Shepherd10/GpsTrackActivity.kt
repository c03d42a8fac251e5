/*
 * Connects to a USB GPS receiver, sends it a fixed set of configuration sentences, and then copies
 * its serial output into a timestamped text file until the running thread is interrupted.
 * startGpsTracking blocks for the whole session, so the caller runs it off the UI thread. It picks
 * a driver through DriverFactory, gets a USB connection (asking for permission if needed),
 * configures the port and opens the track file. Each completed line is also broadcast inside the
 * app. The driver and the track stream are shared fields, and stopTracking closes them only after
 * startGpsTracking has set the logging flag.
 */
package ru.jaltelio.Shepherd10

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.Toast

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Date
import java.util.HashMap

class GpsTrackActivity(private val context: Context, private val log: Logger) : AppCompatActivity() {

    /**
     * Append-mode stream to the current track file, assigned in startGpsTracking; touching it
     * before then throws UninitializedPropertyAccessException.
     */
    lateinit var hfTrack: FileOutputStream
    private var logging = false
    /**
     * Set on every startGpsTracking call, even when isFound() turns out false.
     */
    lateinit var driver: GpsDriver
    private var viewCache: HashMap<Int, View>? = null

    /**
     * Creates the map lazily on first use and remembers each id's findViewById result. A null
     * result is looked up again on the next call, because get returns null for both a missing and
     * a null entry.
     */
    fun findCachedView(i: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![i]
        if (view == null) {
            view = findViewById(i)
            viewCache!![i] = view
        }
        return view
    }

    fun startGpsTracking() {
        log.print("Scan for USB device ...")
        log.update()
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        log.print("Got service ...")
        val devices = manager.deviceList
        log.print("Got devices set ...")
        driver = DriverFactory.createDriver(devices, log)
        if (driver.isFound()) {
            log.print("Got driver !!")
            // openDevice returns null when the app lacks permission for this device, which leads
            // into the permission branch below.
            driver.setConnection(manager.openDevice(driver.device()))
            if (driver.connection() == null) {
                val permissionIntent = PendingIntent.getBroadcast(context, 0,
                        Intent("com.android.example.USB_PERMISSION"), 0)
                // requestPermission only asks the user and returns at once. If permission is not
                // already held when hasPermission runs, the method gives up here and must be
                // called again, as the button text prompts.
                manager.requestPermission(driver.device(), permissionIntent)
                if (!manager.hasPermission(driver.device())) {
                    (findCachedView(R.id.MyButton) as Button).text = "Push me again"
                    log.print("Can`t open device ...")
                    return
                }
                log.print("Device access granted ...")
                driver.setConnection(manager.openDevice(driver.device()))
            }
            try {
                try {
                    driver.open()
                    log.print("Port opened!")
                    driver.setParameters(9600, 8, R.integer.STOPBITS_1, R.integer.PARITY_NONE)
                    log.print("Parameters setted!")
                    val trackDate = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(Date())
                    // Tracks go under Documents/Shepherd on shared storage. The seconds-resolution
                    // timestamp in the name gives each session its own file.
                    val trackDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).absolutePath, "Shepherd")
                    val trackFile = File(trackDir, "$trackDate.txt")
                    trackDir.mkdirs()
                    trackFile.createNewFile()
                    // Passing false for ownerOnly makes the file readable by every user, not only
                    // this app.
                    trackFile.setReadable(true, false)
                    hfTrack = FileOutputStream(trackFile, true)
                    // From here stopTracking will close hfTrack and the driver.
                    logging = true
                    log.print("New track file started!")
                    var n: Int
                    var i = 0
                    val maxLen = 1024
                    val readBuf = ByteArray(maxLen)
                    // UBX CFG-RATE message (100 ms between fixes), sent after the NMEA setup commands
                    val ubxCfgRate = byteArrayOf(-75, 0x62, 0x06, 0x08, 0x06, 0x00, 0x64, 0x00, 0x01, 0x00, 0x01, 0x00, 0x7A, 0x12)

                    // Each sentence ends in CR LF and is sent as UTF-8 bytes. These four PMTK
                    // sentences go out before the PUBX and UBX block and again after it.
                    driver.write("\$PMTK514,0,1,0,10,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0*1E\r\n".toByteArray(Charsets.UTF_8))
                    driver.write("\$PMTK314,0,1,0,10,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0*18\r\n".toByteArray(Charsets.UTF_8))
                    driver.write("\$PMTK220,100*2F\r\n".toByteArray(Charsets.UTF_8))
                    driver.write("\$PMTK300,100,0,0,0,0*2C\r\n".toByteArray(Charsets.UTF_8))

                    driver.write("\$PUBX,40,GGA,0,10,0,0,0,0*6B\r\n".toByteArray(Charsets.UTF_8))
                    driver.write("\$PUBX,40,GLL,0,0,0,0,0,0*5C\r\n".toByteArray(Charsets.UTF_8))
                    driver.write("\$PUBX,40,RMC,0,1,0,0,0,0*46\r\n".toByteArray(Charsets.UTF_8))
                    driver.write("\$PUBX,40,GSA,0,0,0,0,0,0*4E\r\n".toByteArray(Charsets.UTF_8))
                    driver.write("\$PUBX,40,GSV,0,0,0,0,0,0*59\r\n".toByteArray(Charsets.UTF_8))
                    driver.write("\$PUBX,40,VTG,0,0,0,0,0,0*5E\r\n".toByteArray(Charsets.UTF_8))
                    driver.write("\$PUBX,40,GRS,0,0,0,0,0,0*5D\r\n".toByteArray(Charsets.UTF_8))
                    driver.write("\$PUBX,40,GST,0,0,0,0,0,0*5B\r\n".toByteArray(Charsets.UTF_8))
                    driver.write("\$PUBX,40,ZDA,0,0,0,0,0,0*44\r\n".toByteArray(Charsets.UTF_8))
                    driver.write(ubxCfgRate)

                    // Same four PMTK sentences as above, repeated in the same order.
                    driver.write("\$PMTK514,0,1,0,10,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0*1E\r\n".toByteArray(Charsets.UTF_8))
                    driver.write("\$PMTK314,0,1,0,10,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0*18\r\n".toByteArray(Charsets.UTF_8))
                    driver.write("\$PMTK220,100*2F\r\n".toByteArray(Charsets.UTF_8))
                    driver.write("\$PMTK300,100,0,0,0,0*2C\r\n".toByteArray(Charsets.UTF_8))

                    // Logging loop
                    while (!Thread.interrupted()) {
                        // i counts bytes already held in readBuf from earlier reads. n is clamped
                        // so the copy never runs past 1024 bytes.
                        n = driver.read()
                        if (i + n > maxLen){
                            n = maxLen - i
                        }
                        System.arraycopy(driver.buffer(), 0, readBuf, i, n)

                        // Find line end.
                        var flush = false
                        val readBufReadEnd = i + n
                        // The scan starts at the old end, so earlier bytes are not rescanned, and
                        // it stops just after the first newline. Example: 30 bytes arrive without
                        // a newline, so i becomes 30; the next 20 bytes hold a newline at index
                        // 40, and all 50 bytes are flushed.
                        while (i < readBufReadEnd && !flush) {
                            if (readBuf[i] == '\n'.toByte()) {
                                flush = true
                            }
                            i++
                        }
                        // Save data in case new line reached.
                        if (flush || readBufReadEnd >= maxLen) {
                            // Bytes that follow the newline in the same read are written with this
                            // line, and i restarts at 0. A full buffer is flushed even without a
                            // newline.
                            hfTrack.write(Arrays.copyOfRange(readBuf, 0, readBufReadEnd))
                            val intent = Intent("ru.jaltelio.Shepherd10.action.NEW_DATA")
                            // setPackage keeps the broadcast inside this app, and only receivers
                            // holding BROADCAST_PERMISSION get it.
                            intent.setPackage(context.packageName)
                            intent.putExtra("data", String(readBuf, 0, readBufReadEnd, Charsets.UTF_8))
                            context.sendBroadcast(intent, BROADCAST_PERMISSION)
                            i = 0
                        } else {
                            i = readBufReadEnd
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // The toast is posted to the main looper so it shows on the UI thread,
                    // whichever thread runs this loop.
                    Handler(Looper.getMainLooper()).post { Toast.makeText(context, "Exception: gps reading " + e.message, Toast.LENGTH_SHORT).show() }
                }

            } finally {
                // Runs however the inner block ends: after an interrupt, after a caught exception,
                // or if a non-Exception Throwable escapes.
                driver.close()
            }
        } else {
            log.print("Have no driver`s ...")
        }
    }

    @Throws(IOException::class)
    fun stopTracking() {
        // logging is true only once the port is set up and the track file is open, so before that
        // this does nothing.
        if (logging) {
            // The track file is closed before the driver. This method does not interrupt the
            // thread running startGpsTracking.
            hfTrack.close()
            driver.close()
            logging = false
        }
    }
}
