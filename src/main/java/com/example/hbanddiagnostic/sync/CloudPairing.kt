package com.example.hbanddiagnostic.sync

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Cloud pairing: parses pairing QR codes, claims a pairing code for a device token,
 * claims watches and revokes this device's token on unpair.
 */
object CloudPairing {

    /** Default backend, used when the QR carries no api. */
    const val DEFAULT_API = "https://api.cloud.example"

    private const val TAG = "PSAIM-Cloud"
    private const val TIMEOUT_MS = 20_000

    /** A `psaim-pair:` QR payload with its api base and pairing code. */
    data class Payload(val api: String, val code: String)

    /** Parse the QR text. Returns null when it isn't a pairing QR. */
    fun parse(raw: String): Payload? {
        val u = runCatching { Uri.parse(raw.trim()) }.getOrNull() ?: return null
        if (!u.scheme.equals("psaim-pair", ignoreCase = true)) return null
        val code = u.getQueryParameter("code")?.takeIf { it.isNotBlank() } ?: return null
        val api = u.getQueryParameter("api")?.takeIf { it.isNotBlank() } ?: DEFAULT_API
        return Payload(api, code)
    }

    /** Random identity for this install. Generated once, then persisted in prefs. */
    fun installId(context: Context): String {
        val p = context.applicationContext.getSharedPreferences("psaim_cloud", Context.MODE_PRIVATE)
        p.getString("installId", null)?.takeIf { it.isNotBlank() }?.let { return it }
        return UUID.randomUUID().toString().also { p.edit().putString("installId", it).apply() }
    }

    /** "Android <release>". */
    fun osVersion(): String = "Android ${Build.VERSION.RELEASE ?: "?"}"

    /** App versionName from the package, or "?" when unavailable. */
    fun appVersion(context: Context): String = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrNull() ?: "?"

    /** Best-effort human label for this device. */
    fun deviceLabel(): String = Build.MODEL ?: "Android phone"

    /**
     * Claim a watch with [deviceId] using [token]. Returns true on success, false when
     * the backend answers 409, null on any other response or error. Runs on IO.
     */
    suspend fun claimWatch(api: String, token: String, deviceId: String, force: Boolean = false): Boolean? =
        withContext(Dispatchers.IO) {
            runCatching {
                val conn = (URL("${api.trim().trimEnd('/')}/v1/devices/claim").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = TIMEOUT_MS
                    readTimeout = TIMEOUT_MS
                    setRequestProperty("Authorization", "Bearer $token")
                    setRequestProperty("Content-Type", "application/json")
                    doOutput = true
                }
                val body = JSONObject().put("deviceId", deviceId)
                if (force) body.put("force", true)
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
                val rc = try { conn.responseCode } finally { conn.disconnect() }
                when {
                    rc in 200..299 -> true
                    rc == 409 -> false
                    else -> null
                }
            }.getOrNull()
        }

    /**
     * Claim [code] against [api]. Sends the install id and platform/OS/app version,
     * persists the returned deviceToken. Runs on IO; throws on failure. Returns the
     * api base actually used.
     */
    suspend fun claim(context: Context, api: String, code: String, label: String? = deviceLabel()): String =
        withContext(Dispatchers.IO) {
            val base = api.trim().trimEnd('/')
            val body = JSONObject().apply {
                put("code", code.trim())
                if (!label.isNullOrBlank()) put("label", label)
                put("installId", installId(context))
                put("platform", "android")
                put("osVersion", osVersion())
                put("appVersion", appVersion(context))
            }.toString()

            val conn = (URL("$base/auth/devices/claim").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                doOutput = true
            }
            try {
                conn.outputStream.use { it.write(body.toByteArray()) }
                val status = conn.responseCode
                val stream = if (status in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
                if (status !in 200..299) {
                    val msg = runCatching { JSONObject(text).optString("error") }.getOrNull()
                    throw RuntimeException(msg?.takeIf { it.isNotBlank() } ?: "Pairing failed (HTTP $status)")
                }
                val j = JSONObject(text)
                val token = j.optString("deviceToken")
                if (token.isBlank()) throw RuntimeException("No token in response")
                val apiBase = j.optString("apiBaseUrl").ifBlank { base }
                CloudConfig.setPairing(context, apiBase, token)
                Log.i(TAG, "claimed pairing code → device token stored")
                apiBase
            } finally {
                conn.disconnect()
            }
        }

    /**
     * Best-effort: asks the backend to revoke [token]. Errors are ignored.
     */
    suspend fun selfRevoke(api: String, token: String) {
        withContext(Dispatchers.IO) {
            runCatching {
                val base = api.trim().trimEnd('/')
                val conn = (URL("$base/auth/devices/self-revoke").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = TIMEOUT_MS
                    readTimeout = TIMEOUT_MS
                    setRequestProperty("Authorization", "Bearer $token")
                }
                try { conn.responseCode } finally { conn.disconnect() }
            }
            Log.i(TAG, "self-revoke sent on unpair")
        }
    }
}
