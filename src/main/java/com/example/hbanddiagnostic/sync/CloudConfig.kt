package com.example.hbanddiagnostic.sync

import android.content.Context
import android.content.SharedPreferences
import com.example.hbanddiagnostic.AppFlow

/**
 * Runtime config for the cloud API (base URL + bearer token), kept in shared
 * preferences. When [isPaired] both values are present.
 */
object CloudConfig {

    private const val FILE = "psaim_cloud"
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun setPairing(ctx: Context, apiBaseUrl: String, token: String) {
        // Stored trimmed with trailing slashes removed, e.g. " base/ " is saved as "base". A fresh
        // pairing also clears needsRepair.
        prefs(ctx).edit()
            .putString("api", apiBaseUrl.trim().trimEnd('/'))
            .putString("token", token.trim())
            .putBoolean("needsRepair", false)
            .apply()
        AppFlow.refreshLinked(ctx)
    }

    /** Update only the bearer. Keeps api base + repair state. */
    fun updateToken(ctx: Context, token: String) {
        // Unlike setPairing and clear, this does not call AppFlow.refreshLinked.
        prefs(ctx).edit().putString("token", token.trim()).apply()
    }

    fun apiBaseUrl(ctx: Context): String? =
        prefs(ctx).getString("api", null)?.takeIf { it.isNotBlank() }

    /**
     * Blank values read as null, so a whitespace-only token leaves isPaired false.
     */
    fun token(ctx: Context): String? =
        prefs(ctx).getString("token", null)?.takeIf { it.isNotBlank() }

    fun isPaired(ctx: Context): Boolean = apiBaseUrl(ctx) != null && token(ctx) != null

    /** Cleared on a fresh pairing. */
    fun needsRepair(ctx: Context): Boolean =
        prefs(ctx).getBoolean("needsRepair", false)

    fun setNeedsRepair(ctx: Context, value: Boolean) {
        prefs(ctx).edit().putBoolean("needsRepair", value).apply()
        // Signal the state change globally.
        AppFlow.refreshLinked(ctx)
    }

    /** Record a successful upload. */
    fun markSynced(ctx: Context) {
        prefs(ctx).edit().putLong("lastSyncAt", System.currentTimeMillis()).apply()
    }

    /**
     * 0 means no upload has been recorded.
     */
    fun lastSyncAt(ctx: Context): Long = prefs(ctx).getLong("lastSyncAt", 0L)

    fun clear(ctx: Context) {
        // lastSyncAt is kept across clear.
        prefs(ctx).edit().remove("api").remove("token").remove("needsRepair").apply()
        AppFlow.refreshLinked(ctx)
    }
}

/** HTTP client when configured; dry-run otherwise. */
fun cloudClientFor(ctx: Context): CloudClient =
    HttpCloudClient.fromConfig(ctx) ?: DryRunCloudClient()
