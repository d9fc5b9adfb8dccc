package com.example.hbanddiagnostic

import android.content.Context
import android.content.SharedPreferences

/**
 * Persisted opt-in flag and interval for the automatic watch-sync service,
 * so [SyncWatchdog] can restart it after process death.
 */
object SyncPrefs {
    private const val FILE = "psaim_sync_prefs"

    /**
     * Goes through applicationContext, so any Context passed in opens the same file.
     */
    private fun sp(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** Mark the service intended-enabled (called by [SyncController.start]). */
    fun setEnabled(ctx: Context, enabled: Boolean, intervalMs: Long) {
        // apply() writes to disk asynchronously, but reads in this process see the new values
        // immediately.
        sp(ctx).edit()
            .putBoolean("enabled", enabled)
            .putLong("interval", intervalMs)
            .apply()
    }

    /** Whether the auto-sync service was left enabled by the user. */
    fun isEnabled(ctx: Context): Boolean = sp(ctx).getBoolean("enabled", false)

    /** Last stored interval, default 15 min. */
    fun intervalMs(ctx: Context): Long = sp(ctx).getLong("interval", 15L * 60 * 1000)
}
