/*
 * Tests SettingsActivity through the path a user takes: open it from MainActivity, fill the three
 * fields, press Save and read LiveTrackPrefs. One test checks the defaults, trimming and that a
 * reopened screen shows the saved values; the other checks that a blank name and a non-numeric
 * interval replace stored values with the defaults.
 */
package com.valrevan.livetrac

import android.content.Context
import android.os.Looper
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("LiveTrackPrefs", Context.MODE_PRIVATE)

    // Opens the settings from the main screen, as the user does.
    private fun open(): SettingsActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<android.view.View>(R.id.btnOpenSettings).performClick()
        // Takes the intent MainActivity started, so SettingsActivity is built exactly as the app
        // opens it.
        val intent = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
    }

    private fun field(activity: SettingsActivity, id: Int) = activity.findViewById<EditText>(id)

    private fun save(activity: SettingsActivity, url: String, name: String, interval: String) {
        field(activity, R.id.etSettingsServerUrl).setText(url)
        field(activity, R.id.etDeviceName).setText(name)
        field(activity, R.id.etIntervalSeconds).setText(interval)
        activity.findViewById<android.view.View>(R.id.btnSaveSettings).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun showsDefaultsThenSavesAndShowsTheNewValues() {
        val first = open()
        assertEquals("", field(first, R.id.etSettingsServerUrl).text.toString())
        assertEquals("S21", field(first, R.id.etDeviceName).text.toString())
        assertEquals("2", field(first, R.id.etIntervalSeconds).text.toString())
        // Surrounding spaces are trimmed before saving, as the values read back below show.
        save(first, "  http://nas.local/track  ", " Pixel ", "5")
        // Saving closes the screen.
        assertTrue(first.isFinishing)
        assertEquals("http://nas.local/track", prefs.getString("server_url", null))
        assertEquals(5, prefs.getInt("update_interval", 0))

        val second = open()
        assertEquals("Pixel", field(second, R.id.etDeviceName).text.toString())
        assertEquals("5", field(second, R.id.etIntervalSeconds).text.toString())
    }

    @Test
    fun blankNameAndNonNumericIntervalFallBackToDefaults() {
        prefs.edit().putString("device_name", "Pixel").putInt("update_interval", 5).commit()
        // Replaces the stored Pixel and 5: a blank name becomes S21, and an interval that is not a
        // number becomes 2.
        save(open(), "", "  ", "vijf")
        assertEquals("S21", prefs.getString("device_name", null))
        assertEquals(2, prefs.getInt("update_interval", 0))
    }
}
