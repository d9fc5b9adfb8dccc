package com.example.hbanddiagnostic

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.example.hbanddiagnostic.sync.awaitOnce
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * App-wide default watch settings, reasserted on the linked watch once per change.
 */
object WatchDefaults {

    private const val TAG = "PSAIM-Defaults"
    private const val PREFS = "psaim_defaults"
    // Prefs holding the default values and their enforce flags.
    private const val SYNC_PREFS = "psaim_syncconfig"
    /**
     * Calls run one after another, so up to five pushes can take 5 × 8 s = 40 s.
     */
    private const val SETTING_TIMEOUT_MS = 8_000L

    /**
     * Re-assert the enforced defaults on the linked watch (deduped per signature so a
     * change re-applies). Only enforced fields are pushed; others are passed as null.
     */
    suspend fun applyForConnectedWatch(ctx: Context): Unit = withContext(Dispatchers.IO) {
        val mac = WatchLink.mac.value ?: return@withContext
        val sp = ctx.getSharedPreferences(SYNC_PREFS, Context.MODE_PRIVATE)
        // Unset keys default to true, so a fresh install enforces 24h, metric, Celsius and the
        // rest.
        val is24h = sp.getBoolean("def_timeFormat24h", true)
        val metric = sp.getBoolean("def_unitsMetric", true)
        val celsius = sp.getBoolean("def_tempCelsius", true)
        val phoneTime = sp.getBoolean("def_watchFollowsPhoneTime", true)
        val allNotifs = sp.getBoolean("def_notificationsAll", true)
        val raiseToWake = sp.getBoolean("def_raiseToWake", true)
        val lang = AppLanguage.current(ctx)
        val eTime = sp.getBoolean("def_enforce_timeFormat24h", true)
        val eMetric = sp.getBoolean("def_enforce_unitsMetric", true)
        val eCelsius = sp.getBoolean("def_enforce_tempCelsius", true)
        val ePhone = sp.getBoolean("def_enforce_watchFollowsPhoneTime", true)
        val eNotifs = sp.getBoolean("def_enforce_notificationsAll", true)
        val eRaise = sp.getBoolean("def_enforce_raiseToWake", true)
        val sig = "$mac|$is24h:$eTime|$metric:$eMetric|$celsius:$eCelsius|$phoneTime:$ePhone|" +
                "$allNotifs:$eNotifs|$raiseToWake:$eRaise|$lang"
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Signature covers the watch MAC, every value with its enforce flag, and the language, so
        // a different watch or any changed setting re-applies.
        if (prefs.getString("appliedSig", null) == sig) return@withContext
        var allOk = true
        if (ePhone) allOk = call { done -> WatchSettings.shared.syncTime(if (eTime) is24h else null, done) } && allOk
        // Runs if any of the three is enforced; fields that aren't enforced go as null.
        if (eTime || eMetric || eCelsius) allOk = call { done ->
            WatchSettings.shared.setLocale(if (eTime) is24h else null, if (eMetric) metric else null,
                if (eCelsius) celsius else null, done)
        } && allOk
        // Turn every notification category on.
        if (eNotifs && allNotifs) {
            // If allNotifs is false, nothing is pushed, so categories are not switched off.
            allOk = call { done ->
                WatchSettings.shared.setNotificationCategories(
                    NotificationCategory.values().associateWith { true }, done)
            } && allOk
        }
        if (eRaise) allOk = call { done -> WatchSettings.shared.setRaiseToWake(raiseToWake, done) } && allOk
        // Language is always pushed.
        allOk = call { done -> WatchSettings.shared.setLanguage(AppLanguage.toELanguage(lang), done) } && allOk
        // Stored only after all pushes have succeeded; a failed or cancelled run leaves the old
        // signature and retries on the next call.
        if (!allOk) return@withContext
        prefs.edit().putString("appliedSig", sig).apply()
        Log.i(TAG, "applied enforced defaults to $mac (24h=$is24h/$eTime metric=$metric/$eMetric " +
                "C=$celsius/$eCelsius phoneTime=$ePhone notif=$allNotifs/$eNotifs raise=$raiseToWake/$eRaise lang=$lang)")
    }

    /** Forget the applied signature so the next connect re-applies. */
    fun invalidate(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("appliedSig").apply()
    }

    /** Runs a one-shot setting op on the main thread → true on success; false on failure/timeout. */
    private suspend fun call(op: (done: (Boolean) -> Unit) -> Unit): Boolean =
        awaitOnce<Boolean>(SETTING_TIMEOUT_MS) { done ->
            Handler(Looper.getMainLooper()).post { op { ok -> done(ok) } }
        } ?: false
}
