/*
 * Snapshots app, device and watch state and posts it with a user-written bug report to the
 * configured cloud API. diagnostics reads shared state from WatchLink, WatchEntitlements,
 * LocalStore, CloudConfig and PsaimLog into one JSON object. submit nests that object in the
 * request body, so each report captures state at the moment it is sent. It reports the outcome
 * only as a Boolean plus a PsaimLog line.
 */
package com.example.hbanddiagnostic

import android.content.Context
import android.os.Build
import com.example.hbanddiagnostic.store.LocalStore
import com.example.hbanddiagnostic.sync.CloudConfig
import com.example.hbanddiagnostic.sync.DeviceState
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Assembles and submits a bug report to the cloud API via `POST /v1/bugs` as a raw JSON body
 * (kind/severity/title/description plus the diagnostics bundle).
 */
object BugReport {

    /** Build the diagnostics bundle a report auto-captures (watch id is hashed, never raw). */
    fun diagnostics(ctx: Context): JSONObject = JSONObject().apply {
        put("appVersion", "1.3")
        put("appBuild", 11)
        put("osVersion", Build.VERSION.RELEASE)
        put("deviceModel", "${Build.MANUFACTURER} ${Build.MODEL}")
        put("platform", "android")
        put("watchConnected", WatchLink.connected.value)
        put("pendingOutbox", LocalStore.get(ctx).pendingCount())
        put("role", WatchEntitlements.role)
        put("logs", JSONArray(PsaimLog.recent()))
        // Only a value returned by hashId is stored; when it yields null the key is left out.
        PsaimLog.hashId(WatchLink.mac.value)?.let { put("watchIdHash", it) }
        val last = CloudConfig.lastSyncAt(ctx)
        // A stored value of 0 or below counts as no sync yet and omits the key.
        if (last > 0) put("lastSyncAt", last)
    }

    /** Submit the report. Returns true on a 2xx; false when config is missing or the request fails. */
    suspend fun submit(
        ctx: Context,
        title: String,
        description: String,
        severity: String,
        includeEmail: Boolean,
    ): Boolean = withContext(Dispatchers.IO) {
        // A missing base URL or token returns false before any request is made, and nothing is
        // logged in that case.
        val base = CloudConfig.apiBaseUrl(ctx) ?: return@withContext false
        val token = CloudConfig.token(ctx) ?: return@withContext false
        val body = JSONObject().apply {
            put("kind", "bug")
            put("severity", severity)
            put("title", title)
            put("description", description)
            put("appPlatform", "android")
            put("appVersion", "1.3")
            put("appBuild", 11)
            put("osVersion", Build.VERSION.RELEASE)
            put("deviceModel", "${Build.MANUFACTURER} ${Build.MODEL}")
            put("diagnostics", diagnostics(ctx))
            if (includeEmail) {
                // The email is attached only when the caller asks for it and the stored account
                // email is non-null and non-empty.
                DeviceState.accountEmail(ctx)?.takeIf { it.isNotEmpty() }?.let { put("contactEmail", it) }
            }
        }
        return@withContext try {
            val conn = URL("$base/v1/bugs").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 20_000
            conn.readTimeout = 20_000
            conn.doOutput = true
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("Content-Type", "application/json")
            // use closes the output stream before responseCode is read, which finishes the request
            // body.
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            // Any status outside 200..299, such as 404 or 500, yields false, and the response body
            // is never read.
            val ok = conn.responseCode in 200..299
            conn.disconnect()
            if (ok) PsaimLog.log("Bug", "report submitted ($severity)")
            ok
        } catch (e: Exception) {
            PsaimLog.log("Bug", "submit failed: ${e.message}")
            false
        }
    }
}
