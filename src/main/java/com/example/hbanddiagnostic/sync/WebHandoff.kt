/*
 * Asks the configured API for a one-time dashboard URL, using the stored bearer token plus app and
 * OS version headers, and runs on the IO dispatcher. If the base URL or token is missing, no
 * connection is opened. Once the response code is read, any refreshed token in the response header
 * is saved before the status is checked, so a failed call can still rotate the token. The
 * connection is disconnected in finally on every path after it is created.
 */
package com.example.hbanddiagnostic.sync

import android.content.Context
import com.example.hbanddiagnostic.PsaimLog
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Fetches the web dashboard's one-time handoff URL
 * (`POST <api base>/auth/web-handoff`).
 *
 * Returns the URL, or null when not configured, on HTTP error, timeout,
 * connection failure or a malformed body. Each fallback logs its reason.
 * Connect and read timeouts are 3 seconds each.
 */
object WebHandoff {
    private const val TIMEOUT_MS = 3_000
    private const val TAG = "Cloud"

    suspend fun fetch(ctx: Context): String? = withContext(Dispatchers.IO) {
        val base = CloudConfig.apiBaseUrl(ctx)
        val jwt = CloudConfig.token(ctx)
        if (base == null || jwt == null) {
            PsaimLog.log(TAG, "webHandoff fallback reason=offline")
            return@withContext null
        }
        val conn = (URL("$base/auth/web-handoff").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            setRequestProperty("Authorization", "Bearer $jwt")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-Psaim-App-Version", CloudPairing.appVersion(ctx))
            setRequestProperty("X-Psaim-Os", CloudPairing.osVersion())
        }
        try {
            val code = conn.responseCode
            // The new token is stored only when it is non-blank and differs from the one just
            // sent, so an echo of the current token writes nothing.
            conn.getHeaderField("X-Psaim-Token-Refresh")?.let {
                if (it.isNotBlank() && it != jwt) CloudConfig.updateToken(ctx, it)
            }
            if (code !in 200..299) {
                PsaimLog.log(TAG, "webHandoff fallback reason=http")
                return@withContext null
            }
            // A parse failure yields null, and optString gives an empty string when "url" is
            // absent, so a body like {} takes the same http fallback as a non-2xx status.
            val url = runCatching {
                JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                    .optString("url").trim()
            }.getOrNull()
            if (url.isNullOrEmpty()) {
                PsaimLog.log(TAG, "webHandoff fallback reason=http")
                null
            } else {
                PsaimLog.log(TAG, "webHandoff ok")
                url
            }
        } catch (e: SocketTimeoutException) {
            PsaimLog.log(TAG, "webHandoff fallback reason=timeout")
            null
        } catch (e: Exception) {
            PsaimLog.log(TAG, "webHandoff fallback reason=offline")
            null
        } finally {
            conn.disconnect()
        }
    }
}
