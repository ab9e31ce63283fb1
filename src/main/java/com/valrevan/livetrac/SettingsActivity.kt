/*
 * Lets the user view and edit three tracking settings kept in the private preferences file
 * "LiveTrackPrefs". onCreate binds the views, fills them from stored values and wires the save
 * button to saveSettings, which writes the edited values back and closes the screen. Both methods
 * must use the same file name and keys for values to round-trip.
 */
package com.valrevan.livetrac

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {

    private lateinit var etSettingsServerUrl: EditText
    private lateinit var etDeviceName: EditText
    private lateinit var etIntervalSeconds: EditText
    private lateinit var btnSaveSettings: Button

   override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_settings)


        // Koppel de schermvelden aan de Kotlin variabelen
        etSettingsServerUrl = findViewById<EditText>(R.id.etSettingsServerUrl)
        etDeviceName = findViewById<EditText>(R.id.etDeviceName)
        etIntervalSeconds = findViewById<EditText>(R.id.etIntervalSeconds)
        btnSaveSettings = findViewById<Button>(R.id.btnSaveSettings)

        // Lees alle kluis-instellingen in en vul ze in
        val sharedPrefs = getSharedPreferences("LiveTrackPrefs", MODE_PRIVATE)
        val savedUrl = sharedPrefs.getString("server_url", "")
        val savedDeviceName = sharedPrefs.getString("device_name", "S21")
        // Defaults apply only when a key is absent: a missing URL gives an empty field, a missing
        // name shows "S21" and a missing interval shows 2.
        val savedInterval = sharedPrefs.getInt("update_interval", 2)

        etSettingsServerUrl.setText(savedUrl)
        etDeviceName.setText(savedDeviceName)
        etIntervalSeconds.setText(savedInterval.toString())

        // Wanneer er op de opslaan-knop wordt geklikt
        btnSaveSettings.setOnClickListener {
            saveSettings()
        }
    }

    private fun saveSettings() {
        val serverUrl = etSettingsServerUrl.text.toString().trim()
        // A blank or whitespace-only name falls back to "S21", the same default onCreate shows, so
        // an empty name is never stored.
        val deviceName = etDeviceName.text.toString().trim().ifBlank { "S21" }
        // Text that does not parse as an Int, such as "" or "2.5", is saved as 2; any parsed
        // integer is stored as given.
        val intervalSec = etIntervalSeconds.text.toString().toIntOrNull() ?: 2

        // Bewaar de waarden in de kluis
        val sharedPrefs = getSharedPreferences("LiveTrackPrefs", MODE_PRIVATE)
        sharedPrefs.edit().apply {
            putString("server_url", serverUrl)
            putString("device_name", deviceName)
            putInt("update_interval", intervalSec)
            // apply() writes asynchronously, so finish() below does not wait for the disk write.
            apply()
        }

        Toast.makeText(this, "Instellingen opgeslagen! ($deviceName)", Toast.LENGTH_SHORT).show()
        finish() // Sluit de instellingenpagina in Android
    }
}
