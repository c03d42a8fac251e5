/*
 * Robolectric checks of the main screen, its keyboard handling, the settings launch and Logger.
 * Each test builds Activity0 through its full lifecycle and then reads views, menu items or
 * started intents. prefs is the default shared preferences of Phone.context. It is written before
 * the activity is built, so that creation sees the values.
 */
package ru.jaltelio.Shepherd10

import android.content.Context
import android.os.Environment
import android.preference.EditTextPreference
import android.preference.PreferenceManager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(Phone.context)

    @Test
    fun mainScreenOpensWithThePreferences() {
        // commit rather than apply, so the values are stored before setup reads them.
        prefs.edit().putBoolean("hide_buy", true).putBoolean("speed_prec", true).commit()
        val activity = Robolectric.buildActivity(Activity0::class.java).setup().get()
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.MyTesto).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.MyButton).visibility)
        assertTrue(activity.isSpeedPrecision)
        // No timeshift is stored here, so 3 is the value expected when none is set.
        assertEquals(3, activity.timeShift)
        val menu = RoboMenu(activity)
        activity.onCreateOptionsMenu(menu)
        assertNotNull(menu.findItem(R.id.action_settings))
    }

    @Test
    fun doneOnTheCommentClosesTheKeyboard() {
        val activity = Robolectric.buildActivity(Activity0::class.java).setup().get()
        val comment = activity.findViewById<EditText>(R.id.Comment)
        val keyboard = Phone.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Showing the keyboard first is what makes the later check meaningful: the done action
        // must hide it.
        keyboard.showSoftInput(comment, 0)
        assertTrue(shadowOf(keyboard).isSoftInputVisible)
        comment.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertFalse(shadowOf(keyboard).isSoftInputVisible)
    }

    @Test
    fun settingsButtonOpensThePreferences() {
        val activity = Robolectric.buildActivity(Activity0::class.java).setup().get()
        activity.findViewById<View>(R.id.MySettings).performClick()
        // The click is expected to start an activity, and its intent is passed on to PrefActivity.
        val intent = shadowOf(activity).nextStartedActivity
        val settings = Robolectric.buildActivity(PrefActivity::class.java, intent).setup().get()
        // The field shows 3 with no stored value, matching the activity's value above.
        assertEquals("3", (settings.findPreference("timeshift") as EditTextPreference).text)
        for (key in listOf("speed_prec", "share", "hide_buy", "zoom", "nickname")) assertNotNull(key, settings.findPreference(key))
    }

    @Test
    fun loggerWritesTimedLinesUntilClosed() {
        // Logger opens its file only with mounted storage, so without this line there would be no
        // lines to read.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val log = Logger(Phone.context, prefs)
        log.log("one")
        log.write("two")
        log.print("three")
        log.update()
        log.close()
        // Dropped, because close cleared the stream; this is why only three lines are expected.
        log.log("after close")
        val lines = File(Phone.shepherdDir, "log.txt").readLines()
        assertEquals(3, lines.size)
        // The message must follow a date, a time to the millisecond and one space.
        assertTrue(lines[0], lines[0].matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} one")))
        assertTrue(lines[2].endsWith(" three"))
        assertTrue(File(Phone.shepherdDir, "img").isDirectory)
    }
}
