package com.example.hbanddiagnostic

import android.content.Context
import android.content.Intent
import android.os.Build
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Process-scoped state for the automatic watch-sync foreground service:
 * a small hot object the screen sets and [WatchSyncService] reads.
 */
object SyncController {
    /** Whether the interval loop is currently running. */
    val running = MutableStateFlow(false)

    /** Last status line. */
    val lastStatus = MutableStateFlow("Idle")

    /** Current interval (ms), set by [start]. */
    @Volatile var intervalMs: Long = 15L * 60 * 1000

    /** Metric the user selected. Set by start(). */
    @Volatile var payload: CustomMetricPayload? = null

    /** Set by start(); may be null. */
    @Volatile var nutrition: Int? = null

    /** Set by start(); may be null. */
    @Volatile var goal: Int? = null

    /**
     * Fields are written before the service is started so it sees this call's values when it reads
     * them.
     */
    fun start(
        ctx: Context,
        payload: CustomMetricPayload,
        nutrition: Int?,
        goal: Int?,
        intervalMs: Long,
    ) {
        this.payload = payload
        this.nutrition = nutrition
        this.goal = goal
        this.intervalMs = intervalMs
        // Only enabled and interval are persisted; payload, nutrition and goal live only in this
        // object.
        SyncPrefs.setEnabled(ctx, true, intervalMs)
        // Arm the watchdog so the service is restarted from prefs if it gets killed.
        SyncWatchdog.schedule(ctx)
        val intent = Intent(ctx, WatchSyncService::class.java)
        // startForegroundService exists from API 26; the service must then call startForeground
        // promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(intent)
        } else {
            ctx.startService(intent)
        }
    }

    fun stop(ctx: Context) {
        // The last interval is written back alongside enabled=false.
        SyncPrefs.setEnabled(ctx, false, intervalMs)
        // Cancel the watchdog so it doesn't restart the stopped service.
        SyncWatchdog.cancel(ctx)
        ctx.stopService(Intent(ctx, WatchSyncService::class.java))
    }
}
