/*
 * Shows the settings screen built from the preferences XML, whose values go to the default shared
 * preferences.
 */
package ru.jaltelio.Shepherd10

import android.os.Bundle
import android.preference.PreferenceActivity

/**
 * The settings screen: the preferences that Activity0 reads.
 */
@Suppress("DEPRECATION")
class PrefActivity : PreferenceActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.preferences)
    }
}
