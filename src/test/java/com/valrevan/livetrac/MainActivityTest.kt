/*
 * Robolectric tests that drive MainActivity through its buttons and check what reaches
 * TrackingService, the shadow LocationManager, the screen, GPX files in Downloads and a local HTTP
 * server. Each test builds the activity and presses Start through start() or click(), then feeds
 * GPS fixes with fix(). fix() first advances the main-looper clock, so the seconds passed to it
 * add up to the tracking duration the screen shows. Settings are written to the same
 * LiveTrackPrefs file the app reads, before the step that should pick them up.
 */
package com.valrevan.livetrac

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
    /**
     * Written by tests before a start or resume so the activity reads the new server URL, device
     * name or interval.
     */
    private val prefs = app.getSharedPreferences("LiveTrackPrefs", Context.MODE_PRIVATE)

    /**
     * With granted false the permission is never granted, so the Start click hits the permission
     * path.
     */
    private fun start(granted: Boolean = true): MainActivity {
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(activity, R.id.btnStart)
        return activity
    }

    private fun click(activity: Activity, id: Int) {
        activity.findViewById<TextView>(id).performClick()
        // Runs work posted to the main looper, such as toasts and UI updates, before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    // Lets the given time pass, then the GPS provider reports a fix.
    private fun fix(afterSeconds: Long, lat: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        // Runs before the fields are set, so elapsedRealtimeNanos below already includes the
        // advanced time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(afterSeconds))
        latitude = lat
        longitude = 5.0
        altitude = 12.4
        speed = 1.5f
        bearing = 90f
        accuracy = 3.5f
        // A zero wall-clock time makes the GPX timestamp the epoch, which
        // stopWritesGpxAndResetsStatistics checks.
        time = 0L
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        locationManager.simulateLocation(this)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun gpxFiles() =
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles().orEmpty()

    @Test
    fun launcherStartsMainScreen() {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Resolves the activity from the manifest's launch intent instead of naming MainActivity,
        // so the launcher entry itself is tested.
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        assertEquals("00:00:00", text(activity, R.id.tvDuration))
    }

    @Test
    fun startWithoutPermissionAsksForItAndStartsNothing() {
        val activity = start(granted = false)
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
    }

    @Test
    fun startRunsServiceAndRequestsUpdatesAtTheSetInterval() {
        start()
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // The default interval of 2 s, with fixes accepted every 1 s.
        assertEquals(1000L, locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).single().intervalMillis)
        assertEquals("GPS Tracking Gestart (S21)!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fixesShowStatisticsAndAddDistanceLegByLeg() {
        val activity = start()
        val a = fix(0, 52.0)
        // The looper clock adds up over the calls: 0 + 1862 + 1863 = 3725 s, shown below as
        // 01:02:05.
        val b = fix(1862, 52.01)
        val c = fix(1863, 52.0)
        // Distance is summed over the legs a→b and b→c, not measured from a to c, which is the
        // same point.
        assertEquals(String.format("%.2f km", (a.distanceTo(b) + b.distanceTo(c)) / 1000), text(activity, R.id.tvDistance))
        assertEquals("01:02:05", text(activity, R.id.tvDuration))
        // Speed 1.5 m/s × 3.6 = 5.4 km/h; altitude 12.4 is rounded to whole metres.
        assertEquals("5.4 km/u", text(activity, R.id.tvSpeed))
        assertEquals("12 m", text(activity, R.id.tvAltitude))
        assertEquals("52.00000, 5.00000", text(activity, R.id.tvPosition))
        assertEquals("Richting: 90°", text(activity, R.id.tvDirection))
        assertEquals("Nauwkeurigheid: ±3.5m", text(activity, R.id.tvLocation))
    }

    @Test
    fun pauseStopsUpdatesAndStartResumesClockWithNewInterval() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Granted after setup, so the permission is only needed when Start is clicked.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = controller.get()
        click(activity, R.id.btnStart)
        fix(90, 52.0)
        click(activity, R.id.btnPause)
        assertEquals("Tracking Gepauzeerd", ShadowToast.getTextOfLatestToast())
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        fix(1, 53.0)
        // The fix sent after Pause is ignored because the updates were removed.
        assertEquals("52.00000, 5.00000", text(activity, R.id.tvPosition))

        // A changed interval is taken up when the activity resumes, e.g. back from the settings.
        prefs.edit().putInt("update_interval", 5).commit()
        controller.pause().resume()
        // Time spent paused is left out: the duration below is 90 s before the pause plus 10 s
        // after the restart, 100 s, so neither the 1 s nor these 1000 s count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1000))
        click(activity, R.id.btnStart)
        // With the interval at 5 s, half of it gives 2500 ms.
        assertEquals(2500L, locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).single().intervalMillis)
        fix(10, 53.0)
        assertEquals("00:01:40", text(activity, R.id.tvDuration))
    }

    @Test
    fun rotationKeepsTrackingAndClosingTheScreenEndsIt() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        click(controller.get(), R.id.btnStart)
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        fix(0, 52.0)
        // controller.get() returns the activity recreated by the configuration change, which still
        // gets fixes.
        assertEquals("52.00000, 5.00000", text(controller.get(), R.id.tvPosition))

        controller.pause().stop().destroy()
        // Destroying the screen removes the location request and stops the service.
        assertTrue(locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun stopWritesGpxAndResetsStatistics() {
        val activity = start()
        fix(0, 52.0)
        fix(5, 52.001)
        // Clears earlier exports so single() finds only the file written by this Stop.
        gpxFiles().forEach { it.delete() }
        click(activity, R.id.btnStop)
        val gpx = gpxFiles().single().readText()
        // Both points, 52.0 and 52.001, match the prefix.
        assertEquals(2, Regex("<trkpt lat=\"52.0").findAll(gpx).count())
        assertTrue("<time>1970-01-01T00:00:00Z</time>" in gpx)
        assertEquals("0.00 km", text(activity, R.id.tvDistance))
        assertEquals("Nog geen fix...", text(activity, R.id.tvPosition))
        assertEquals("00:00:00", text(activity, R.id.tvDuration))
        assertEquals("Tracking Gestopt", ShadowToast.getTextOfLatestToast())

        // With no points left there is nothing to export.
        gpxFiles().forEach { it.delete() }
        click(activity, R.id.btnStop)
        assertTrue(gpxFiles().isEmpty())
        assertTrue(ShadowToast.showedToast("Geen locatiepunten om te exporteren"))
    }

    @Test
    fun liveShareSendsEachFixToTheServerOnlyWhenSwitchedOn() {
        val received = LinkedBlockingQueue<String>()
        // Port 0 lets the system choose a free port, read back through server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            received.add(exchange.requestBody.readBytes().decodeToString())
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
        try {
            // Stored before start() so the activity uses this URL.
            prefs.edit().putString("server_url", "http://127.0.0.1:${server.address.port}/").commit()
            val activity = start()
            // This fix comes before live share is on, so the first request received is the 52.0
            // one.
            fix(0, 51.0)
            click(activity, R.id.switchLiveShare)
            assertEquals("Live Actief (Data naar NAS/Strato)", text(activity, R.id.tvServerStatus))
            assertEquals(Color.parseColor("#4CAF50"), activity.findViewById<TextView>(R.id.tvServerStatus).currentTextColor)
            fix(1, 52.0)
            // Waits up to 10 s for the request; it fails through !! if nothing arrives.
            val point = JSONObject(received.poll(10, TimeUnit.SECONDS)!!)
            assertEquals(52.0, point.getDouble("latitude"), 0.0)
            assertTrue(point.getString("track_name").startsWith("Wandeltrack_S21_"))

            // Resuming after a pause goes on with the same track, even with another device name.
            click(activity, R.id.btnPause)
            // Changed while paused; the track name keeps the S21 part it got at the first start.
            prefs.edit().putString("device_name", "A52").commit()
            click(activity, R.id.btnStart)
            fix(1, 52.5)
            assertEquals(point.getString("track_name"), JSONObject(received.poll(10, TimeUnit.SECONDS)!!).getString("track_name"))

            click(activity, R.id.switchLiveShare)
            assertEquals("Offline (Alleen lokaal GPX)", text(activity, R.id.tvServerStatus))
            assertEquals(Color.parseColor("#FF9800"), activity.findViewById<TextView>(R.id.tvServerStatus).currentTextColor)
            fix(1, 53.0)
            // After switching off, no request arrives within 1 s.
            assertNull(received.poll(1, TimeUnit.SECONDS))
        } finally {
            // Stops the server even when an assertion fails.
            server.stop(0)
        }
    }
}
