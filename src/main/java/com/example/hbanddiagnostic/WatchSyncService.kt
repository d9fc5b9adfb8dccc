/*
 * Keeps a repeating send loop running on the main thread. onStartCommand makes the service
 * foreground with a low-importance ongoing notification and posts tick once. tick reschedules
 * itself after every run, and onDestroy removes it. SyncController.running stops a second loop
 * from starting, because onStartCommand runs again on every start request.
 */
package com.example.hbanddiagnostic

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat

/**
 * Foreground service that sends [SyncController.payload] to the watch every
 * [SyncController.intervalMs] while it runs, keeping [SyncController.running] and
 * [SyncController.lastStatus] current. [SyncController.stop] stops it.
 */
class WatchSyncService : Service() {
    private val main = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            val payload = SyncController.payload
            if (payload == null) {
                SyncController.lastStatus.value = "Nothing to send"
            } else {
                SyncController.lastStatus.value = "Sending…"
                CustomMetricSender(this@WatchSyncService).send(payload, SyncController.nutrition, SyncController.goal) { ok ->
                    SyncController.lastStatus.value = if (ok) "Sent" else "Send failed"
                }
            }
            // Rescheduled whether or not a payload was sent. intervalMs is read on each run, so a
            // changed interval takes effect from the next tick.
            main.postDelayed(this, SyncController.intervalMs)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel with an id that already exists does not duplicate it, so repeating
        // this on every start is harmless.
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Watch sync", NotificationManager.IMPORTANCE_LOW))
        startForeground(
            1, NotificationCompat.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(getString(R.string.syncing_your_watch)).setOngoing(true).build()
        )
        if (!SyncController.running.value) {
            SyncController.running.value = true
            main.post(tick)
        }
        return START_STICKY
    }

    override fun onDestroy() {
        // Pending ticks are removed before running is cleared and the status is set to Stopped, so
        // no queued tick can send after that.
        main.removeCallbacks(tick)
        SyncController.running.value = false
        SyncController.lastStatus.value = "Stopped"
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private companion object {
        const val CHANNEL = "psaim_watch_sync"
    }
}
