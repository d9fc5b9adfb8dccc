package com.example.hbanddiagnostic.sync

import android.content.Context
import android.util.Log
import com.example.hbanddiagnostic.AppFlow
import com.example.hbanddiagnostic.KnownWatchStore
import com.example.hbanddiagnostic.PsaimLog
import com.example.hbanddiagnostic.ReconcileAction
import com.example.hbanddiagnostic.SyncController
import com.example.hbanddiagnostic.WatchAttachment
import com.example.hbanddiagnostic.WatchClaim
import com.example.hbanddiagnostic.WatchDataReader
import com.example.hbanddiagnostic.WatchEntitlements
import com.example.hbanddiagnostic.WatchLink
import com.example.hbanddiagnostic.isWithinOwnershipGrace
import com.example.hbanddiagnostic.reconcileAction
import com.example.hbanddiagnostic.store.LocalStore
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * Asks the api for the account's device profile (watch custom names, account email,
 * entitlements, sync config, monitoring) and persists it locally.
 */
object DeviceState {
    private const val TAG = "PSAIM-State"
    private const val PREFS = "psaim_device_state"

    private val _accountEmailFlow = MutableStateFlow<String?>(null)
    val accountEmailFlow: StateFlow<String?> = _accountEmailFlow

    /** Custom name of a watch, or null when none is known. */
    fun watchName(ctx: Context, deviceId: String): String? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("name:$deviceId", null)

    fun accountEmail(ctx: Context): String? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("email", null)?.takeIf { it.isNotBlank() }
    /** Seeds the email flow from prefs when it has no value yet. */
    fun seedAccountEmail(ctx: Context) {
        if (_accountEmailFlow.value == null) _accountEmailFlow.value = accountEmail(ctx)
    }
    private const val SYNCCFG = "psaim_syncconfig"

    /** All locally-known watch custom names (deviceId → name). */
    fun allWatchNames(ctx: Context): Map<String, String> =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).all
            .filterKeys { it.startsWith("name:") }
            .mapNotNull { (k, v) -> (v as? String)?.let { k.removePrefix("name:") to it } }
            .toMap()

    suspend fun refresh(ctx: Context) {
        withContext(Dispatchers.IO) {
            val base = CloudConfig.apiBaseUrl(ctx) ?: return@withContext
            val token = CloudConfig.token(ctx) ?: return@withContext
            // Viewing as user asks the server for the patient's view of the state.
            val viewAs = if (AppFlow.viewAsUser.value) "?viewAs=patient" else ""
            try {
                val conn = (URL(base + "/v1/device-state$viewAs").openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 15000; readTimeout = 15000
                    setRequestProperty("Authorization", "Bearer $token")
                    setRequestProperty("Accept", "application/json")
                }
                val code = conn.responseCode
                applyTokenRefresh(ctx, conn, token)
                // 401: the device token has been revoked server-side — full reset to the
                // Pair screen.
                if (code == 401) {
                    val rememberedMacs: List<String> = (
                        KnownWatchStore.load(ctx).map { it.mac } + listOfNotNull(WatchLink.mac.value)
                        ).distinct()
                    CloudConfig.clear(ctx)
                    clear(ctx) // device names + account email
                    SyncEngine.clearCursor(ctx)
                    KnownWatchStore.wipe(ctx)
                    SyncController.stop(ctx)
                    // Sever every remembered watch (the cloud credentials are already cleared).
                    if (rememberedMacs.isEmpty()) {
                        WatchAttachment.sever(ctx, mac = null, reason = "device-state 401 reset")
                    } else {
                        for (m in rememberedMacs) {
                            WatchAttachment.sever(ctx, mac = m, reason = "device-state 401 reset")
                        }
                    }
                    AppFlow.resetSynced() // back to Pair
                    AppFlow.exitDemoMode()
                    // Local patient data goes with the revoked account.
                    LocalStore.get(ctx).deleteAll()
                    Log.i(TAG, "device-state 401 → account revoked, full reset to Pair")
                    return@withContext
                }
                if (code != 200) { Log.w(TAG, "device-state HTTP $code"); return@withContext }
                val json = conn.inputStream.bufferedReader().use { it.readText() }
                val body = JSONObject(json)
                val email = body.optString("email")
                if (email.isNotBlank()) {
                    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("email", email).apply()
                    _accountEmailFlow.value = email
                }
                val arr = body.optJSONArray("watches")
                if (arr != null) {
                    val ed = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    // clear old names; we rewrite the current list
                    val keys = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).all.keys.filter { it.startsWith("name:") }
                    for (k in keys) ed.remove(k)
                    var count = 0
                    val survivors = mutableSetOf<String>()
                    for (i in 0 until arr.length()) {
                        val o = arr.getJSONObject(i)
                        val mac = o.optString("deviceId")
                        val name = o.optString("name")
                        if (mac.isNotBlank()) {
                            survivors += mac
                            if (name.isNotBlank()) { ed.putString("name:$mac", name); count++ }
                        }
                    }
                    ed.apply()
                    Log.i(TAG, "device-state names refreshed ($count watches)")
                    // Align local watches with the ones the server lists as owned.
                    reconcileOwnership(ctx, survivors)
                }
                // Backend entitlements snapshot.
                body.optJSONObject("entitlements")?.let { e ->
                    val allowedArr = e.optJSONArray("allowed")
                    val allowed = if (allowedArr != null) (0 until allowedArr.length()).map { allowedArr.getString(it) }.toSet() else emptySet()
                    WatchEntitlements.apply(ctx, e.optString("role", ""), allowed, e.optString("version", ""))
                }
                // Server sync config: intervals are stored only when positive; the default
                // and enforced flags are always rewritten.
                body.optJSONObject("syncConfig")?.let { sc ->
                    val iv = sc.optInt("watchSyncIntervalSec", 0)
                    val sp = sc.optInt("statsPushIntervalSec", 0)
                    ctx.getSharedPreferences(SYNCCFG, android.content.Context.MODE_PRIVATE).edit().apply {
                        if (iv > 0) putInt("watchSyncIntervalSec", iv)
                        if (sp > 0) putInt("statsPushIntervalSec", sp)
                        putBoolean("def_timeFormat24h", sc.optBoolean("timeFormat24h", true))
                        putBoolean("def_unitsMetric", sc.optBoolean("unitsMetric", true))
                        putBoolean("def_tempCelsius", sc.optBoolean("tempCelsius", true))
                        putBoolean("def_watchFollowsPhoneTime", sc.optBoolean("watchFollowsPhoneTime", true))
                        putBoolean("def_notificationsAll", sc.optBoolean("notificationsAll", true))
                        putBoolean("def_raiseToWake", sc.optBoolean("raiseToWake", true))
                        // Enforced flags: a missing object or key counts as enforced.
                        val de = sc.optJSONObject("defaultsEnforced")
                        putBoolean("def_enforce_timeFormat24h", de.enforcedFlag("timeFormat24h"))
                        putBoolean("def_enforce_unitsMetric", de.enforcedFlag("unitsMetric"))
                        putBoolean("def_enforce_tempCelsius", de.enforcedFlag("tempCelsius"))
                        putBoolean("def_enforce_watchFollowsPhoneTime", de.enforcedFlag("watchFollowsPhoneTime"))
                        putBoolean("def_enforce_notificationsAll", de.enforcedFlag("notificationsAll"))
                        putBoolean("def_enforce_raiseToWake", de.enforcedFlag("raiseToWake"))
                        // Portal link is stored only when the server sends one.
                        val portal = sc.optString("webPortalUrl")
                        if (portal.isNotBlank()) putString("psaim.config.webPortalUrl", portal)
                        // Minimum Android version and update URL for the update gate.
                        putInt("minAndroidVersionCode", sc.optInt("minAndroidVersionCode", 0))
                        putString("updateUrlAndroid", sc.optString("updateUrlAndroid", ""))
                    }.apply()
                    _minAndroidVersionCodeFlow.value = sc.optInt("minAndroidVersionCode", 0)
                    if (iv > 0) SyncController.intervalMs = iv * 1000L
                }
                // Monitoring settings; the enforced set is cleared when the server sends none.
                body.optJSONObject("monitoring")?.let { m ->
                    com.example.hbanddiagnostic.WatchMonitoring.store(ctx, m)
                    body.optJSONObject("monitoringEnforced")
                        ?.let { com.example.hbanddiagnostic.WatchMonitoring.storeEnforced(ctx, it) }
                        ?: com.example.hbanddiagnostic.WatchMonitoring.clearEnforced(ctx)
                }
            } catch (e: Exception) {
                Log.w(TAG, "device-state failed: ${e.message}")
            }
        }
    }

    /**
     * Public, unauthenticated app config; only refreshes the web portal URL.
     * Best-effort: failures are logged.
     */
    suspend fun refreshAppConfig(ctx: Context) {
        withContext(Dispatchers.IO) {
            val base = (CloudConfig.apiBaseUrl(ctx) ?: "https://app.portal.example")
                .trim().trimEnd()
            try {
                val conn = (java.net.URL("$base/v1/app-config").openConnection() as java.net.HttpURLConnection).apply {
                    requestMethod = "GET"; connectTimeout = 5000; readTimeout = 5000
                    setRequestProperty("Accept", "application/json")
                }
                try {
                    if (conn.responseCode == 200) {
                        val body = org.json.JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                        body.optString("webPortalUrl").takeIf { it.isNotBlank() }?.let { portal ->
                            ctx.getSharedPreferences(SYNCCFG, android.content.Context.MODE_PRIVATE).edit()
                                .putString("psaim.config.webPortalUrl", portal).apply()
                            Log.i(TAG, "app-config: webPortalUrl refreshed")
                        }
                    } else {
                        Log.w(TAG, "app-config HTTP ${conn.responseCode}")
                    }
                } finally { conn.disconnect() }
            } catch (e: Exception) {
                Log.w(TAG, "app-config failed: ${e.message}")
            }
        }
    }

    /** Minimum Android version code sent by the server; 0 when unknown. */
    fun minAndroidVersionCode(ctx: Context): Int =
        ctx.getSharedPreferences(SYNCCFG, android.content.Context.MODE_PRIVATE)
            .getInt("minAndroidVersionCode", 0)

    fun updateUrlAndroid(ctx: Context): String =
        ctx.getSharedPreferences(SYNCCFG, android.content.Context.MODE_PRIVATE)
            .getString("updateUrlAndroid", "") ?: ""

    // The minimum version as a flow, so the update banner can react to refresh().
    private val _minAndroidVersionCodeFlow = MutableStateFlow(0)
    val minAndroidVersionCodeFlow: StateFlow<Int> = _minAndroidVersionCodeFlow

    /** Seeds the gate flow from the stored value. */
    fun seedUpdateGate(ctx: Context) {
        _minAndroidVersionCodeFlow.value = minAndroidVersionCode(ctx)
    }

    /**
     * Permanently deletes a device on the server (DELETE /v1/devices/{deviceId}).
     * Best-effort: errors and the response code are ignored.
     */
    suspend fun deleteDevice(api: String, token: String, deviceId: String) {
        withContext(Dispatchers.IO) {
            runCatching {
                val enc = java.net.URLEncoder.encode(deviceId, "UTF-8")
                val conn = (java.net.URL(api.trim().trimEnd() + "/v1/devices/" + enc)
                    .openConnection() as java.net.HttpURLConnection).apply {
                    requestMethod = "DELETE"; connectTimeout = 15000; readTimeout = 15000
                    setRequestProperty("Authorization", "Bearer $token")
                }
                try { conn.responseCode } finally { conn.disconnect() }
            }
            Log.i(TAG, "device delete sent: $deviceId")
        }
    }

    fun clear(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        _accountEmailFlow.value = null
    }

    /**
     * Diagnostics heartbeat: outbox depth, watch connection state, last sync and the
     * watch read counters. Best-effort: a failure is logged, not surfaced.
     */
    suspend fun sendHeartbeat(ctx: Context) {
        withContext(Dispatchers.IO) {
            val base = CloudConfig.apiBaseUrl(ctx) ?: return@withContext
            val token = CloudConfig.token(ctx) ?: return@withContext
            try {
                val pending = com.example.hbanddiagnostic.store.LocalStore.get(ctx).pendingCount()
                val connected = com.example.hbanddiagnostic.WatchLink.connected.value
                val lastSyncAt = CloudConfig.lastSyncAt(ctx)
                val counters = WatchDataReader.lastReadCounters
                val body = JSONObject().apply {
                    put("pendingOutbox", pending)
                    put("watchConnected", connected)
                    put("appBuild", 11)
                    if (lastSyncAt > 0) put("lastSyncAt", lastSyncAt)
                    if (counters.isNotEmpty()) put("readCounters", JSONObject(counters))
                }.toString()
                val conn = (URL(base + "/v1/diagnostics/heartbeat").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"; connectTimeout = 15000; readTimeout = 15000
                    setRequestProperty("Authorization", "Bearer $token")
                    setRequestProperty("Content-Type", "application/json")
                    doOutput = true
                }
                try {
                    conn.outputStream.use { it.write(body.toByteArray()) }
                    conn.responseCode
                    applyTokenRefresh(ctx, conn, token)
                } finally { conn.disconnect() }
            } catch (e: Exception) {
                Log.w(TAG, "heartbeat failed: ${e.message}")
            }
        }
    }

    /**
     * Stores a rotated device token sent in the X-Psaim-Token-Refresh header; no header
     * or the same token is a no-op.
     */
    private fun applyTokenRefresh(ctx: Context, conn: HttpURLConnection, current: String) {
        val next = conn.getHeaderField("X-Psaim-Token-Refresh")?.trim()
        if (!next.isNullOrEmpty() && next != current) {
            CloudConfig.updateToken(ctx, next)
            Log.i(TAG, "device token rotated via refresh header")
        }
    }

    /** A missing object or key counts as enforced. */
    private fun org.json.JSONObject?.enforcedFlag(key: String): Boolean =
        this?.optBoolean(key, true) ?: true

    /**
     * Forgets local watches the server no longer lists as owned, then resets to Pair or
     * tears down the connected watch as [reconcileAction] decides. Deferred before the
     * first sync completes and while an ownership claim/connect is still settling.
     */
    internal fun reconcileOwnership(ctx: Context, ownedIds: Set<String>) {
        val connected = WatchLink.mac.value
        val withinGrace = isWithinOwnershipGrace(System.currentTimeMillis(), WatchClaim.lastClaimAt, WatchLink.lastConnectedAt)
        // Only hashed ids reach the log.
        val ownedHashed = ownedIds.mapNotNull { PsaimLog.hashId(it) }.sorted().joinToString(",")
        Log.i(TAG, "reconcile: connected=${PsaimLog.hashId(connected) ?: "nil"} owned=[$ownedHashed] " +
            "synced=${AppFlow.synced.value} grace=$withinGrace")
        when (reconcileAction(connected, ownedIds, KnownWatchStore.load(ctx).isEmpty(), AppFlow.synced.value, withinGrace)) {
            ReconcileAction.DEFER_SYNCING -> {
                Log.i(TAG, "reconcile deferred — first sync not completed")
                return
            }
            ReconcileAction.DEFER_GRACE -> {
                Log.i(TAG, "reconcile deferred — ownership claim/connect still settling")
                return
            }
            else -> Unit
        }
        for (mac in KnownWatchStore.notOwned(KnownWatchStore.load(ctx).map { it.mac }, ownedIds)) {
            KnownWatchStore.forget(ctx, mac)
        }
        // Decide again now that the not-owned watches are gone.
        when (reconcileAction(connected, ownedIds, KnownWatchStore.load(ctx).isEmpty(), AppFlow.synced.value, withinGrace)) {
            ReconcileAction.RESET_COLD_START -> {
                AppFlow.resetSynced()
                Log.i(TAG, "reconcile: no owned watches remain → reset to Pair")
            }
            ReconcileAction.TEARDOWN_CONNECTED -> {
                connected?.let { m -> KnownWatchStore.forget(ctx, m) }
                WatchAttachment.sever(ctx, mac = connected ?: WatchLink.mac.value,
                    reason = "reconcile: web-removed")
                AppFlow.resetSynced()
                Log.i(TAG, "reconcile: connected watch removed on web → forget + return to Pair")
            }
            else -> Unit
        }
    }
}
