/*
 * Sends locally stored health samples to the sync server as JSON and fetches server-side changes
 * page by page, implementing CloudClient with HttpURLConnection on the IO dispatcher. pushBatch
 * turns samples into JSON with toJson, posts them through post, and maps the status and the
 * accepted and rejected arrays into a PushResult. pullDelta calls get with a cursor and converts
 * each returned object with toHealthSample. The request helpers send the bearer token, save any
 * rotated token from the response header, and flag the device for re-pairing on 401, but only when
 * a Context was supplied.
 */
package com.example.hbanddiagnostic.sync

import android.content.Context
import android.util.Log
import com.example.hbanddiagnostic.AppFlow
import com.example.hbanddiagnostic.store.HealthSample
import com.example.hbanddiagnostic.store.SampleType
import com.example.hbanddiagnostic.store.Source
import com.example.hbanddiagnostic.store.SyncState
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Push/pull of health samples against the cloud sync server over plain
 * HttpURLConnection.
 *
 *   POST {base}/v1/samples:batch
 *   GET  {base}/v1/samples?cursor=
 *
 * Wire format uses camelCase field names (clientUuid, startTs, contentHash, …).
 */
class HttpCloudClient(
    private val baseUrl: String,
    private val token: String,
    private val appContext: Context? = null,
) : CloudClient {

    /**
     * A 429 is returned as an empty result with a fixed 30-second retry hint rather than thrown. A
     * 409 whose body names the ownership conflict sets the app-wide flag and also returns empty
     * lists. Any other non-2xx status throws with at most the first 160 characters of the body.
     */
    override suspend fun pushBatch(idempotencyKey: String, samples: List<HealthSample>): CloudClient.PushResult =
        withContext(Dispatchers.IO) {
            val body = JSONObject().put("samples", JSONArray(samples.map { it.toJson() }))
            val (code, text) = post("$baseUrl/v1/samples:batch", body.toString(), idempotencyKey)
            when {
                code == 429 -> CloudClient.PushResult(
                    accepted = emptyList(),
                    rejected = emptyList(),
                    retryAfterMs = 30_000,
                )
                code == 409 && text.contains("watch_owned_by_another_account") -> {
                    if (appContext != null) AppFlow.setWatchOwnedElsewhere(true)
                    CloudClient.PushResult(emptyList(), emptyList())
                }
                code !in 200..299 -> throw RuntimeException("push HTTP $code: ${text.take(160)}")
                else -> {
                    // A missing accepted or rejected array becomes an empty list. Each accepted
                    // entry must carry clientUuid and serverId, or getString throws, while a
                    // rejection's reason is optional.
                    val o = JSONObject(text)
                    val accepted = o.optJSONArray("accepted")?.let { a ->
                        (0 until a.length()).map {
                            val ja = a.getJSONObject(it)
                            CloudClient.ItemAck(ja.getString("clientUuid"), ja.getString("serverId"))
                        }
                    } ?: emptyList()
                    val rejected = o.optJSONArray("rejected")?.let { a ->
                        (0 until a.length()).map {
                            val jr = a.getJSONObject(it)
                            CloudClient.ItemReject(jr.getString("clientUuid"), jr.optString("reason"))
                        }
                    } ?: emptyList()
                    // Success is recorded only on a 2xx response that has a Context; the 429 and
                    // 409 paths never mark the client as synced.
                    if (appContext != null) CloudConfig.markSynced(appContext)
                    Log.i(
                        TAG,
                        "push ${samples.size} → ${accepted.size} accepted, ${rejected.size} rejected",
                    )
                    CloudClient.PushResult(accepted, rejected)
                }
            }
        }

    override suspend fun pullDelta(cursor: String?): CloudClient.PullResult =
        withContext(Dispatchers.IO) {
            // A null cursor starts the pull from "0", and each page asks for at most 500 samples.
            val c = cursor ?: "0"
            val (code, text) = get("$baseUrl/v1/samples?cursor=$c&limit=500")
            if (code !in 200..299) throw RuntimeException("pull HTTP $code: ${text.take(160)}")
            val o = JSONObject(text)
            // Used as updatedAt for pulled rows that carry none.
            val now = System.currentTimeMillis()
            // mapNotNull drops rows whose type is not recognized instead of failing the whole
            // page, so items can be shorter than the page the server sent.
            val items = o.optJSONArray("samples")?.let { a ->
                (0 until a.length()).mapNotNull { a.getJSONObject(it).toHealthSample(now) }
            } ?: emptyList()
            // When the response has no nextCursor, the caller's cursor is passed back, so the next
            // pull stays at the same position. hasMore defaults to false when absent.
            CloudClient.PullResult(items, o.optString("nextCursor", cursor), o.optBoolean("hasMore", false))
        }

    /** Returns (httpCode, responseBody). Rotated tokens from the X-Psaim-Token-Refresh
     * response header are persisted via [applyTokenRefresh]; 401 marks the device for repair.
     * Request bodies are UTF-8. */
    private fun post(url: String, body: String, idempotencyKey: String): Pair<Int, String> {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 20_000
            readTimeout = 20_000
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Accept", "application/json")
            if (appContext != null) {
                setRequestProperty("X-Psaim-App-Version", CloudPairing.appVersion(appContext))
                setRequestProperty("X-Psaim-Os", CloudPairing.osVersion())
            }
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Idempotency-Key", idempotencyKey)
            doOutput = true
        }
        // The body must be written before responseCode is read, because with doOutput set the
        // request is completed when the code is first read.
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        try {
            val code = conn.responseCode
            // The refresh header is checked on every status, including errors, before the body is
            // read.
            applyTokenRefresh(conn)
            if (code == 401 && appContext != null) CloudConfig.setNeedsRepair(appContext, true)
            // errorStream can be null for a non-2xx response; in that case the body comes back
            // empty instead of throwing.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            return code to text
        } finally {
            conn.disconnect()
        }
    }

    /** Returns (httpCode, responseBody) for a request with the given method;
     * [configure] runs on the connection before the request is sent. */
    private inline fun open(
        url: String,
        method: String,
        configure: (HttpURLConnection) -> Unit,
    ): Pair<Int, String> {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 20_000
            readTimeout = 20_000
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Accept", "application/json")
            if (appContext != null) {
                setRequestProperty("X-Psaim-App-Version", CloudPairing.appVersion(appContext))
                setRequestProperty("X-Psaim-Os", CloudPairing.osVersion())
            }
        }
        // configure runs after the shared headers are set, so it can add or replace them. It also
        // runs before responseCode is read, which is when any body it writes gets sent.
        configure(conn)
        try {
            val code = conn.responseCode
            applyTokenRefresh(conn)
            if (code == 401 && appContext != null) CloudConfig.setNeedsRepair(appContext, true)
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            return code to text
        } finally {
            conn.disconnect()
        }
    }

    /** Returns (httpCode, responseBody regardless of status). */
    private fun get(url: String): Pair<Int, String> {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 20_000
            readTimeout = 20_000
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Accept", "application/json")
            if (appContext != null) {
                setRequestProperty("X-Psaim-App-Version", CloudPairing.appVersion(appContext))
                setRequestProperty("X-Psaim-Os", CloudPairing.osVersion())
            }
        }
        try {
            val code = conn.responseCode
            applyTokenRefresh(conn)
            if (code == 401 && appContext != null) CloudConfig.setNeedsRepair(appContext, true)
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            return code to text
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Without a Context the header is ignored, and a blank header or one equal to the current
     * token is skipped. The new token is saved through CloudConfig, but this instance keeps
     * sending its original token, because token is a val.
     */
    private fun applyTokenRefresh(conn: HttpURLConnection) {
        val ctx = appContext ?: return
        val rotated = conn.getHeaderField("X-Psaim-Token-Refresh")?.takeIf { it.isNotBlank() } ?: return
        if (rotated != token) {
            CloudConfig.updateToken(ctx, rotated)
            Log.i(TAG, "device token rotated via refresh header")
        }
    }

    companion object {
        private const val TAG = "PSAIM-Cloud"

        /**
         * Returns null when either the base URL or the token is not configured. A trailing slash
         * is trimmed so that "/v1/..." paths join without a double slash. The application Context
         * is stored instead of the caller's, so holding the client does not keep an Activity
         * alive.
         */
        fun fromConfig(context: Context): HttpCloudClient? {
            val base = CloudConfig.apiBaseUrl(context) ?: return null
            val tok = CloudConfig.token(context) ?: return null
            return HttpCloudClient(base.trimEnd('/'), tok, context.applicationContext)
        }
    }
}

/**
 * value2 is written as an explicit JSON null when absent, because JSONObject.put with a null value
 * removes the key instead of storing null. Enums are sent using their wire values.
 */
private fun HealthSample.toJson(): JSONObject = JSONObject().apply {
    put("clientUuid", clientUuid)
    put("type", type.wire)
    put("startTs", startTs)
    put("endTs", endTs)
    put("tzOffsetMin", tzOffsetMin)
    put("value", value)
    if (value2 != null) put("value2", value2) else put("value2", JSONObject.NULL)
    put("unit", unit)
    put("source", source.wire)
    put("deviceId", deviceId)
    put("contentHash", contentHash)
    put("updatedAt", updatedAt)
}

/**
 * Returns null only when SampleType.fromWire finds no type. Missing required fields such as
 * clientUuid, the timestamps or value throw JSONException instead. Pulled rows are marked SYNCED,
 * unit falls back to the type's default, and updatedAt falls back to the pull time passed in as
 * now.
 */
private fun JSONObject.toHealthSample(now: Long): HealthSample? {
    val type = SampleType.fromWire(optString("type")) ?: return null
    return HealthSample(
        clientUuid = getString("clientUuid"),
        type = type,
        startTs = getLong("startTs"),
        endTs = getLong("endTs"),
        tzOffsetMin = getInt("tzOffsetMin"),
        value = getDouble("value"),
        value2 = if (isNull("value2")) null else getDouble("value2"),
        unit = optString("unit", type.unit),
        source = Source.fromWire(optString("source")),
        deviceId = optString("deviceId"),
        contentHash = optString("contentHash"),
        syncState = SyncState.SYNCED,
        serverId = optString("serverId", null),
        updatedAt = if (has("updatedAt")) getLong("updatedAt") else now,
    )
}
