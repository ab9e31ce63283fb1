/*
 * Runs as a foreground service that keeps a persistent, low-importance notification visible.
 * onCreate registers the notification channel before onStartCommand builds a notification on that
 * channel and promotes the service with startForeground. The service refuses binding.
 */
package com.valrevan.livetrac

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat

class TrackingService : Service() {

    companion object {
        const val CHANNEL_ID = "LiveTrackChannel"
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("LiveTrackNAS is actief")
            .setContentText("GPS-locatie wordt op de achtergrond bijgehouden...")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .build()

        // Start de service in de voorgrond
        startForeground(1, notification)

        // If the process is killed, the system does not restart the service until it is started
        // again.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun createNotificationChannel() {
        val serviceChannel = NotificationChannel(
            CHANNEL_ID,
            "LiveTrack Service Channel",
            NotificationManager.IMPORTANCE_LOW // Laag belang voorkomt irritante geluiden
        )
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(serviceChannel)
    }
}
