package com.example.hbanddiagnostic

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

/**
 * Periodic worker that re-launches [WatchSyncService] if it is enabled
 * in [SyncPrefs] but not running.
 *
 * Returns immediately when the user has disabled the service or when
 * [SyncController.running] shows it is already running.
 */
class SyncWatchdogWorker(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {
    override suspend fun doWork(): ListenableWorker.Result {
        val ctx = applicationContext
        if (!SyncPrefs.isEnabled(ctx)) return ListenableWorker.Result.success()
        // This flag lives only in process memory and starts false after process death, which is
        // the case this worker restarts.
        if (SyncController.running.value) return ListenableWorker.Result.success()
        // Restore the interval from prefs before restarting the service.
        SyncController.intervalMs = SyncPrefs.intervalMs(ctx)
        return try {
            // Uses startForegroundService on API 26+ and startService below.
            ContextCompat.startForegroundService(
                ctx,
                Intent(ctx, WatchSyncService::class.java),
            )
            Log.i("PSAIM-Sync", "watchdog restarted WatchSyncService")
            ListenableWorker.Result.success()
        } catch (e: Exception) {
            // Starting the foreground service can be refused from the background; retry later.
            Log.w("PSAIM-Sync", "watchdog FGS restart blocked (${e.javaClass.simpleName}); will retry next cycle")
            // retry() reschedules with WorkManager backoff; the next periodic run still happens
            // regardless.
            ListenableWorker.Result.retry()
        }
    }
}
