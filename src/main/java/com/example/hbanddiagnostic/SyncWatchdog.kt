package com.example.hbanddiagnostic

import android.content.Context
import android.util.Log
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Best-effort 15-min restart scheduler for [WatchSyncService].
 *
 * Enqueues a unique periodic [SyncWatchdogWorker]; cancelled by
 * [SyncController.stop] so a deliberate opt-out isn't undone.
 * The period is independent of [SyncPrefs.intervalMs].
 */
object SyncWatchdog {
    fun schedule(ctx: Context) {
        // 15 minutes is WorkManager's minimum periodic interval; this period does not follow the
        // user's sync interval.
        val req = PeriodicWorkRequestBuilder<SyncWatchdogWorker>(15, TimeUnit.MINUTES).build()
        // UPDATE keeps a single entry under this name, so repeated start() calls never stack
        // duplicate watchdogs.
        WorkManager.getInstance(ctx.applicationContext).enqueueUniquePeriodicWork(
            UNIQUE_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            req,
        )
        Log.i("PSAIM-Sync", "watchdog scheduled (15-min periodic)")
    }

    fun cancel(ctx: Context) {
        // Cancels by unique name, independent of which Context scheduled it.
        WorkManager.getInstance(ctx.applicationContext).cancelUniqueWork(UNIQUE_NAME)
        Log.i("PSAIM-Sync", "watchdog cancelled")
    }

    private const val UNIQUE_NAME = "psaim-sync-watchdog"
}
