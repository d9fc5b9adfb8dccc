/*
 * Caches three per-device JSON maps in private SharedPreferences: the desired metric ON/OFF
 * states, an optional enforcement gate and a record of what was already applied.
 * applyForConnectedWatch reconciles these for the currently selected MAC. It filters through the
 * gate and pushes each changed metric to the watch on the main thread, waiting with a timeout. It
 * then saves the successful changes and posts them to the server. Desired states must be stored
 * before anything can be applied, and the gate counts as active whenever its key exists.
 */
package com.example.hbanddiagnostic

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.example.hbanddiagnostic.sync.CloudConfig
import com.example.hbanddiagnostic.sync.awaitOnce

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

object WatchMonitoring {
    private const val TAG = "PSAIM-Mon"
    private const val PREFS = "psaim_monitoring"
    /**
     * Per-metric wait for the watch's callback; a null result, which the code treats as a failure,
     * counts the metric as not applied.
     */
    private const val SETTING_TIMEOUT_MS = 8_000L

    fun store(ctx: Context, desired: JSONObject) {
        // Expected shape is device id to an object mapping metric key to boolean, as it is read
        // back below; apply() writes asynchronously.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("desired", desired.toString()).apply()
    }

    /** The org's band-settings gate: per-device map of metrics it enables. */
    fun storeEnforced(ctx: Context, enforced: JSONObject) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("enforced", enforced.toString()).apply()
    }

    /** Wipe the cached gate. */
    fun clearEnforced(ctx: Context) {
        // Removing the key, rather than storing an empty object, is what turns the gate off so
        // that every metric applies again.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove("enforced").apply()
    }

    /**
     * Band-settings GATE decision — with a gate cached (gateActive=true) only
     * metrics the org enables are applied; without one, every metric applies.
     */
    fun shouldApply(metricKey: String, gateActive: Boolean, enforced: JSONObject): Boolean {
        // Example: with the gate active and enforced {"hr":true}, "hr" passes, and a missing
        // "spo2" defaults to false and is skipped; with no gate, every key passes.
        return !gateActive || enforced.optBoolean(metricKey, false)
    }

    /** Pushes the stored desired per-metric ON/OFF state to the connected
     * watch, skipping metrics already applied with the same value, and
     * reports the applied changes to the server. */
    suspend fun applyForConnectedWatch(ctx: Context) {
        withContext(Dispatchers.IO) {
            // Follows the selected MAC, not the connected flag, so nothing is applied after
            // backToConnect even if the link is still up.
            val device = WatchLink.mac.value ?: return@withContext
            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

            val desired = JSONObject(prefs.getString("desired", "{}") ?: "{}").optJSONObject(device)
                ?: return@withContext
            if (desired.length() == 0) return@withContext

            val enforcedRaw = prefs.getString("enforced", null)
            // Even an empty stored gate is active, and a gate without this device yields an empty
            // map, so in both cases no metric passes.
            val gateActive = enforcedRaw != null
            val enforced = if (gateActive) {
                JSONObject(enforcedRaw).optJSONObject(device) ?: JSONObject()
            } else {
                JSONObject()
            }

            // Records the last value successfully pushed per device, so a later call resends only
            // the entries that differ.
            val allApplied = JSONObject(prefs.getString("applied", "{}") ?: "{}")
            val applied = allApplied.optJSONObject(device) ?: JSONObject()
            val changes = JSONArray()

            for (key in desired.keys()) {
                if (!shouldApply(key, gateActive, enforced)) continue
                val wantOn = desired.getBoolean(key)
                if (applied.has(key) && applied.getBoolean(key) == wantOn) continue
                // Keys with no matching MonitoringMetric are skipped and never recorded.
                val metric = MonitoringMetric.values().firstOrNull { it.key == key } ?: continue
                // The watch settings are driven from the main thread.
                val ok = awaitOnce<Boolean>(SETTING_TIMEOUT_MS) { cont ->
                    Handler(Looper.getMainLooper()).post {
                        WatchSettings.shared.setAutoDetect(metric, wantOn) { cont(it) }
                    }
                } ?: false
                // Failed or timed-out metrics are left out of the record, so the next call retries
                // them.
                if (ok) {
                    applied.put(key, wantOn)
                    changes.put(JSONObject().put("metric", key).put("enabled", wantOn))
                }
            }

            // The record is saved and the server notified only when at least one metric changed.
            if (changes.length() > 0) {
                allApplied.put(device, applied)
                prefs.edit().putString("applied", allApplied.toString()).apply()
                ack(ctx, device, changes)
                Log.i(TAG, "applied ${changes.length()} monitoring change(s) to $device")
            }
        }
    }

    private fun ack(ctx: Context, deviceId: String, applied: JSONArray) {
        // Without a base URL or token the ack is skipped, and because the record is already saved,
        // these changes are never reported later.
        val base = CloudConfig.apiBaseUrl(ctx) ?: return
        val token = CloudConfig.token(ctx) ?: return
        try {
            val conn = (URL("$base/v1/watch-config/applied").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 15_000
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "application/json")
                doOutput = true
            }
            conn.outputStream.use {
                // Body example: {"deviceId":"<mac>","applied":[{"metric":"hr","enabled":true}]}.
                it.write(
                    JSONObject()
                        .put("deviceId", deviceId)
                        .put("applied", applied)
                        .toString()
                        .toByteArray()
                )
            }
            // Reading the response code forces the request to complete; the status itself is
            // ignored.
            conn.responseCode
            conn.disconnect()
        } catch (e: Exception) {
            // Best-effort.
            Log.w(TAG, "ack failed: ${e.message}")
        }
    }
}
