/*
 * Checks that TrackingService, started by pressing Start on MainActivity, runs as a foreground
 * service whose notification uses the channel it registers.
 */
package com.valrevan.livetrac

import android.Manifest
import android.app.NotificationManager
import android.app.Service
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackingServiceTest {
    @Test
    fun runsInForegroundWithNotificationOnItsChannel() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<android.view.View>(R.id.btnStart).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // Builds the service from the intent MainActivity started; create() does not call
        // onStartCommand, so the test calls it next.
        val controller = Robolectric.buildService(TrackingService::class.java, shadowOf(app).nextStartedService).create()
        val service = controller.get()
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(controller.intent, 0, 1))
        val shadow = shadowOf(service)
        assertFalse(shadow.isForegroundStopped)
        // The foreground notification uses id 1, and its channel must exist in
        // NotificationManager.
        assertEquals(1, shadow.lastForegroundNotificationId)
        assertEquals(TrackingService.CHANNEL_ID, shadow.lastForegroundNotification.channelId)
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(TrackingService.CHANNEL_ID))
    }
}
