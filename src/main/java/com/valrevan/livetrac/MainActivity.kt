/*
 * Records a walk from fused GPS fixes, shows live statistics, can post each fix to a configured
 * server and writes the recorded points to a GPX file when stopped. The start, pause and stop
 * buttons drive a small state machine over isTracking, startTime and pauseOffset. Each of them
 * also starts or stops the foreground TrackingService along with the location updates. Every fix
 * reaches updateUIWithLocation through the callback, which appends it to locationList, adds to
 * totalDistance and, when the live switch is on, hands it to sendLocationToServer on a background
 * thread. onResume has to run before startTracking, because it builds locationRequest from the
 * saved update interval.
 */
package com.valrevan.livetrac

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.material.switchmaterial.SwitchMaterial

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationRequest: LocationRequest
    private lateinit var locationCallback: LocationCallback

    /**
     * True only between a start and the next pause or stop; it keeps startTracking from
     * registering the callback and starting the service a second time.
     */
    private var isTracking = false
    /**
     * Reference point on the elapsedRealtime clock from which the shown duration is counted; on
     * resume it is set back by pauseOffset so that paused time is left out.
     */
    private var startTime = 0L
    /**
     * Tracked time in milliseconds recorded before the last pause; zero marks a fresh track and is
     * also the signal for startTracking to make a new track name.
     */
    private var pauseOffset = 0L
    /**
     * Sum of straight-line steps between consecutive fixes in metres, shown divided by 1000 as
     * kilometres.
     */
    private var totalDistance = 0f
    /**
     * Previous fix for the next distance step; it is kept over a pause, so the first fix after
     * resuming adds the straight gap from the last point before the pause.
     */
    private var lastLocation: Location? = null
    /**
     * Every fix since the last stop, in arrival order; exportToGpx writes it out and stopTracking
     * clears it afterwards.
     */
    private val locationList = mutableListOf<Location>()

    companion object {
        private const val LOCATION_PERMISSION_REQUEST_CODE = 1001
    }

    // UI Elements
    private lateinit var tvTrackName: TextView
    private lateinit var tvServerStatus: TextView
    private lateinit var switchLiveShare: SwitchMaterial
    private lateinit var tvDuration: TextView
    private lateinit var tvDistance: TextView
    private lateinit var tvSpeed: TextView
    private lateinit var tvAltitude: TextView
    private lateinit var tvPosition: TextView
    private lateinit var tvDirection: TextView
    private lateinit var tvLocation: TextView
    private lateinit var btnStart: Button
    private lateinit var btnPause: Button
    private lateinit var btnStop: Button
    private lateinit var btnOpenSettings: Button

    /**
     * Sent as track_name with each live fix; it is set only on a fresh start and kept through
     * pauses.
     */
    private var currentTrackName: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Koppel UI elementen
        tvTrackName = findViewById(R.id.tvTrackName)
        tvServerStatus = findViewById(R.id.tvServerStatus)
        switchLiveShare = findViewById(R.id.switchLiveShare)
        tvDuration = findViewById(R.id.tvDuration)
        tvDistance = findViewById(R.id.tvDistance)
        tvSpeed = findViewById(R.id.tvSpeed)
        tvAltitude = findViewById(R.id.tvAltitude)
        tvPosition = findViewById(R.id.tvPosition)
        tvDirection = findViewById(R.id.tvDirection)
        tvLocation = findViewById(R.id.tvLocation)
        btnStart = findViewById(R.id.btnStart)
        btnPause = findViewById(R.id.btnPause)
        btnStop = findViewById(R.id.btnStop)
        btnOpenSettings = findViewById(R.id.btnOpenSettings)

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // One result can carry several fixes; each is handled in order, so none is left out of the
        // list or the distance.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                for (location in locationResult.locations) {
                    updateUIWithLocation(location)
                }
            }
        }

        btnStart.setOnClickListener {
            startTracking()
        }

        btnPause.setOnClickListener {
            pauseTracking()
        }

        btnStop.setOnClickListener {
            stopTracking()
        }

        btnOpenSettings.setOnClickListener {
            val intent = Intent(this, SettingsActivity::class.java)
            startActivity(intent)
        }

        // Only the status label changes here; updateUIWithLocation reads the switch on every fix,
        // so toggling it during a track affects the next fix.
        switchLiveShare.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                tvServerStatus.text = "Live Actief (Data naar NAS/Strato)"
                tvServerStatus.setTextColor(Color.parseColor("#4CAF50"))
            } else {
                tvServerStatus.text = "Offline (Alleen lokaal GPX)"
                tvServerStatus.setTextColor(Color.parseColor("#FF9800"))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Haal update interval op uit instellingen
        val prefs = getSharedPreferences("LiveTrackPrefs", Context.MODE_PRIVATE)
        val intervalSeconds = prefs.getInt("update_interval", 2) // Standaard 2 seconden
        val intervalMillis = (intervalSeconds * 1000).toLong()

        // With the default of 2 seconds this gives 2000 ms, with 1000 ms as the fastest allowed
        // rate. The request is only built here, so a changed interval reaches a running track
        // after the next pause and start.
        locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, intervalMillis)
            .setMinUpdateIntervalMillis(intervalMillis / 2)
            .build()
    }

    override fun onDestroy() {
        // Rotation keeps this screen (configChanges in the manifest). When it is closed, its
        // callback and the service that keeps it running end with it.
        fusedLocationClient.removeLocationUpdates(locationCallback)
        stopService(Intent(this, TrackingService::class.java))
        super.onDestroy()
    }

    private fun startTracking() {
        if (checkLocationPermission()) {
            if (!isTracking) {
                isTracking = true
                
                // Genereer een unieke naam voor deze track sessie op basis van apparaatnaam en tijd
                val prefs = getSharedPreferences("LiveTrackPrefs", Context.MODE_PRIVATE)
                val deviceName = prefs.getString("device_name", "S21") ?: "S21"
                val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
                // A resume after a pause (pauseOffset above 0) goes on with the same track name.
                if (pauseOffset == 0L) {
                    currentTrackName = "Wandeltrack_${deviceName}_$timeStamp"
                }

                // Start Foreground Service
                val serviceIntent = Intent(this, TrackingService::class.java)
                ContextCompat.startForegroundService(this, serviceIntent)

                // Example: started at 10000 ms and paused at 70000 gives pauseOffset 60000.
                // Resuming at 100000 sets startTime to 40000, so at 105000 the duration shows
                // 00:01:05.
                startTime = SystemClock.elapsedRealtime() - pauseOffset
                // Fixes are delivered on the main looper, so the callback runs on the UI thread,
                // the same thread as the buttons that change locationList.
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
                Toast.makeText(this, "GPS Tracking Gestart ($deviceName)!", Toast.LENGTH_SHORT).show()
            }
        } else {
            // Without fine location permission this only asks for it and does not start tracking
            // in this call.
            requestLocationPermission()
        }
    }

    private fun pauseTracking() {
        if (isTracking) {
            isTracking = false
            fusedLocationClient.removeLocationUpdates(locationCallback)
            // Stores the tracked time so far, which startTracking subtracts from the clock on
            // resume.
            pauseOffset = SystemClock.elapsedRealtime() - startTime
            
            // Stop Foreground Service
            val serviceIntent = Intent(this, TrackingService::class.java)
            stopService(serviceIntent)
            
            Toast.makeText(this, "Tracking Gepauzeerd", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Runs whether or not tracking is active, so a stop after a pause still exports and resets; a
     * second stop finds an empty list and only shows the no-points toast.
     */
    private fun stopTracking() {
        isTracking = false
        fusedLocationClient.removeLocationUpdates(locationCallback)
        
        // Stop Foreground Service
        val serviceIntent = Intent(this, TrackingService::class.java)
        stopService(serviceIntent)

        // Exporteer route direct naar GPX Downloads bestand bij stoppen
        exportToGpx()

        // Reset de statistieken
        totalDistance = 0f
        lastLocation = null
        // Resetting pauseOffset makes the next start pick a new track name and count the duration
        // from zero.
        pauseOffset = 0L
        
        tvPosition.text = "Nog geen fix..."
        tvDistance.text = "0.00 km"
        tvSpeed.text = "0.0 km/u"
        tvAltitude.text = "0 m"
        tvDuration.text = "00:00:00"

        Toast.makeText(this, "Tracking Gestopt", Toast.LENGTH_LONG).show()
        locationList.clear()
    }

    private fun updateUIWithLocation(location: Location) {
        locationList.add(location)

        // Distance
        if (lastLocation != null) {
            // distanceTo returns metres between the two fixes, so totalDistance grows by one
            // straight step per fix.
            totalDistance += lastLocation!!.distanceTo(location)
        }
        lastLocation = location

        // Snelheid (m/s naar km/u)
        val speedKmh = location.speed * 3.6f

        // Duur berekenen
        val elapsedMillis = SystemClock.elapsedRealtime() - startTime
        // Example: 3725000 ms gives hours 1, minutes 2 and seconds 5, shown as 01:02:05; hours are
        // not wrapped, so a long walk can show more than 24.
        val seconds = (elapsedMillis / 1000) % 60
        val minutes = (elapsedMillis / (1000 * 60)) % 60
        val hours = elapsedMillis / (1000 * 60 * 60)
        val timeFormatted = String.format("%02d:%02d:%02d", hours, minutes, seconds)

        // Updateer alle schermen elementen
        tvDuration.text = timeFormatted
        // Example: 1234 m shows as 1.23 km.
        tvDistance.text = String.format("%.2f km", totalDistance / 1000)
        tvSpeed.text = String.format("%.1f km/u", speedKmh)
        tvAltitude.text = String.format("%.0f m", location.altitude)
        tvPosition.text = String.format("%.5f, %.5f", location.latitude, location.longitude)
        tvDirection.text = String.format("Richting: %.0f°", location.bearing)
        tvLocation.text = String.format("Nauwkeurigheid: ±%.1fm", location.accuracy)

        // Als Live Streamen aan staat → verzend data direct naar server
        if (switchLiveShare.isChecked) {
            // Each fix starts its own sending thread, so the UI never waits for the server and
            // requests may overlap.
            sendLocationToServer(location.latitude, location.longitude, location.altitude, location.speed)
        }
    }

    private fun checkLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestLocationPermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ),
            LOCATION_PERMISSION_REQUEST_CODE
        )
    }

    /**
     * Schrijft de route toe aan een lokaal GPX XML-bestand
     */
    private fun exportToGpx() {
        // Returns before any file is created, so an empty track leaves nothing in Downloads.
        if (locationList.isEmpty()) {
            Toast.makeText(this, "Geen locatiepunten om te exporteren", Toast.LENGTH_SHORT).show()
            return
        }

        try {
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            // The file is named after the moment of stopping, not after currentTrackName.
            val fileName = "Wandeltrack_$timeStamp.gpx"
            
            // Opslaan in de algemene Downloads map van de telefoon
            val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val file = File(downloadsDir, fileName)
            
            // use closes the stream even when a write throws, and the catch below then reports the
            // error in a toast.
            FileOutputStream(file).use { fos ->
                // XML Header
                fos.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".toByteArray())
                fos.write("<gpx version=\"1.1\" creator=\"LiveTrackNAS\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n".toByteArray())
                fos.write("  <trk>\n".toByteArray())
                fos.write("    <name>Wandeltrack $timeStamp</name>\n".toByteArray())
                fos.write("    <trkseg>\n".toByteArray())

                // GPX-tijden staan in UTC (achtervoegsel 'Z')
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                sdf.timeZone = TimeZone.getTimeZone("UTC")

                for (loc in locationList) {
                    val timeStr = sdf.format(Date(loc.time))
                    // Coordinates and elevation are written in Kotlin's default Double text form.
                    // Each point gets the fix's own time, not the time of writing.
                    fos.write("      <trkpt lat=\"${loc.latitude}\" lon=\"${loc.longitude}\">\n".toByteArray())
                    fos.write("        <ele>${loc.altitude}</ele>\n".toByteArray())
                    fos.write("        <time>$timeStr</time>\n".toByteArray())
                    fos.write("      </trkpt>\n".toByteArray())
                }

                fos.write("    </trkseg>\n".toByteArray())
                fos.write("  </trk>\n".toByteArray())
                fos.write("</gpx>\n".toByteArray())
            }
            Toast.makeText(this, "GPX opgeslagen in Downloads: $fileName", Toast.LENGTH_LONG).show()

        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Fout bij opslaan GPX: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Verzend live locatie naar de ingestelde server
     */
    private fun sendLocationToServer(lat: Double, lng: Double, alt: Double, speed: Float) {
        val prefs = getSharedPreferences("LiveTrackPrefs", Context.MODE_PRIVATE)
        val serverUrl = prefs.getString("server_url", "") ?: ""

        // With no server URL saved, live sharing sends nothing even when the switch is on.
        if (serverUrl.isBlank()) return

        // Android does not allow network calls on the main thread, so each send runs on a new
        // thread.
        Thread {
            var conn: HttpURLConnection? = null
            try {
                val url = URL(serverUrl)
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true

                // Bouw de JSON body om te pushen
                val jsonObject = JSONObject().apply {
                    put("track_name", currentTrackName)
                    put("latitude", lat)
                    put("longitude", lng)
                    put("altitude", alt)
                    put("speed", speed)
                    // This is the phone's local time at sending, not the fix time that the GPX
                    // file uses.
                    put("timestamp", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()))
                }

                // Schrijf JSON naar de server in de achtergrond
                val os = conn.outputStream
                // The body is written as UTF-8 bytes to match the charset in the Content-Type
                // header.
                os.write(jsonObject.toString().toByteArray(Charsets.UTF_8))
                os.flush()
                os.close()

                // Lees de responscode zodat het verzoek wordt afgerond
                conn.responseCode

            } catch (e: Exception) {
                // A failed send is only printed; the fix is not retried or queued.
                e.printStackTrace()
            } finally {
                // Closes the connection and its stream, also after a failed connect or write.
                conn?.disconnect()
            }
        }.start()
    }
}
