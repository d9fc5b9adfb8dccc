/*
 * Runs one cloud notification cycle. poll fetches the pending array and takes each row through
 * local display, an optional watch relay and alarm staging. It then passes collected announcements
 * to AnnouncementStore and the chosen ids to ack. Per-id attempt counts live in one
 * SharedPreferences file: poll increments them and ack clears them only after a 2xx reply.
 * ensureChannel runs before any raise so the channel exists on Android O and later.
 */
package com.example.hbanddiagnostic

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.example.hbanddiagnostic.sync.CloudConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import org.json.JSONArray
import org.json.JSONObject

/**
 * Polls the cloud `GET /v1/notifications/pending`, raises each row as a local
 * notification, optionally relays it to the watch and/or stages a watch text
 * alarm, then `POST /v1/notifications/ack`s every id that was handled or has
 * been attempted often enough to be quarantined.
 *
 * A watch alarm row is deferred (left un-acked) while the watch is not
 * connected, so a later poll after a reconnect can retry it.
 */
object CloudNotify {

    private const val TAG = "PSAIM-Notify"
    private const val CHANNEL = "psaim_reminders"
    private const val ATTEMPT_PREFS = "psaim_notify_attempts"

    /**
     * The whole body runs on the IO dispatcher. It returns early, acking nothing, when the base
     * URL or token is missing, the request throws, the status is not exactly 200, or the body has
     * no "notifications" array.
     */
    suspend fun poll(ctx: Context) = withContext(Dispatchers.IO) {
        val base = CloudConfig.apiBaseUrl(ctx) ?: return@withContext
        val tok = CloudConfig.token(ctx) ?: return@withContext
        val pending: JSONArray = try {
            val c = URL("$base/v1/notifications/pending").openConnection() as HttpURLConnection
            c.connectTimeout = 15000
            c.readTimeout = 15000
            c.setRequestProperty("Authorization", "Bearer $tok")
            c.setRequestProperty("Accept", "application/json")
            if (c.responseCode != 200) { c.disconnect(); return@withContext }
            val body = c.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            c.disconnect()
            // optJSONArray yields null when the key is absent or not an array, which ends the poll
            // here.
            json.optJSONArray("notifications") ?: return@withContext
        } catch (e: Exception) {
            Log.w(TAG, "pending failed: ${e.message}"); return@withContext
        }
        // An empty list skips channel creation and the ack request entirely.
        if (pending.length() == 0) return@withContext
        ensureChannel(ctx)
        // Read once per poll. When notifications are disabled, raise is never called and notified
        // stays false for every row.
        val notifsAllowed = NotificationManagerCompat.from(ctx).areNotificationsEnabled()
        val attempts = ctx.getSharedPreferences(ATTEMPT_PREFS, Context.MODE_PRIVATE)
        val ackIds = JSONArray()
        val announcements = mutableListOf<Announcement>()
        for (i in 0 until pending.length()) {
            val n = pending.optJSONObject(i) ?: continue
            val id = n.optString("id")
            val title = n.optString("title")
            val body = n.optString("body")
            // Rows without an id are never raised, counted or acked.
            if (id.isBlank()) continue
            val kind = n.optString("kind")
            // An absent field is treated as sendToWatch=true.
            val sendToWatch = n.optBoolean("sendToWatch", true)
            // Announcement rows are still raised and processed below; collecting them here is in
            // addition. A JSON null severity becomes Kotlin null rather than a string.
            if (kind == "announcement") announcements += Announcement(
                id = id, title = title, body = body,
                severity = if (n.isNull("severity")) null else n.optString("severity"),
                createdAt = n.optString("createdAt"),
                read = false,
            )

            val notified = if (notifsAllowed) raise(ctx, id, title, body) else false
            // The relay needs the row's flag, support for the others category, and
            // alarmWriteAllowed to agree. Its outcome is only logged, so a failed relay never
            // affects the ack decision.
            if (relayShouldSend(sendToWatch, WatchLink.othersCategorySupported, alarmWriteAllowed(WatchLink.mac.value, WatchLink.connected.value))) {
                // The watch relay runs on the main thread.
                withContext(Dispatchers.Main) {
                    WatchNotifyRelay.send(ctx, title, body) { delivered ->
                        Log.i(TAG, "watch relay (${id}): ${if (delivered) "delivered" else "failed"}")
                    }
                }
            }

            val watchAlarm = n.optBoolean("watchAlarm", false)
            // Only checked for rows that ask for a watch alarm; false otherwise.
            val watchReachable = watchAlarm && alarmWriteAllowed(WatchLink.mac.value, WatchLink.connected.value)
            var staged = false
            if (watchAlarm && !watchReachable) {
                Log.i(TAG, "watch alarm deferred — watch not connected ($id); left pending")
            } else if (watchAlarm) {
                // The expected form is "HH:MM", e.g. "07:30" gives h=7, m=30. "7" or "" leaves m
                // null, so nothing is written and staged stays false.
                val hhmm = n.optString("watchAlarmHhmm", "")
                val parts = hhmm.split(":")
                val h = parts.getOrNull(0)?.toIntOrNull()
                val m = parts.getOrNull(1)?.toIntOrNull()
                if (h != null && m != null) {
                    // The alarm write runs on the main thread and reports its outcome via callback.
                    staged = withContext(Dispatchers.Main) {
                        // The isActive check stops a callback arriving after cancellation from
                        // resuming a dead continuation.
                        suspendCancellableCoroutine { cont ->
                            WatchSettings.shared.setTextAlarm(h, m, title) { ok ->
                                if (cont.isActive) cont.resume(ok)
                            }
                        }
                    }
                    if (!staged) Log.w(TAG, "watch alarm write failed ($id) — left pending")
                }
            }
            // Count the attempt, then ack rows that were handled or have been quarantined.
            val tries = attempts.getInt(id, 0) + 1
            // Every row with an id is counted, including ones acked in this same poll. Those
            // counters are removed only when ack succeeds.
            attempts.edit().putInt(id, tries).apply()
            // Combines kind, permission, display result and alarm state into the single handled
            // flag.
            val handled = notifyAckDecision(
                kind = kind, authorized = notifsAllowed, displayed = notified,
                wantsAlarm = watchAlarm, connected = watchReachable, alarmSet = staged,
            )
            // A row whose alarm keeps being deferred is never handled. Once isQuarantined(tries)
            // returns true for its count, it is acked anyway so it stops returning.
            if (handled || isQuarantined(tries)) {
                if (!handled) Log.w(TAG, "quarantined (attempt ${tries}x, never handled) → force-ack $id")
                ackIds.put(id)
            }
        }
        // Called even when no announcements were collected in this poll.
        AnnouncementStore.upsert(ctx, announcements)
        ack(ctx, base, tok, ackIds)
    }

    /**
     * Returns true if the local notification was actually posted.
     */
    private fun raise(ctx: Context, id: String, title: String, body: String): Boolean {
        val notif = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .build()
        return try {
            // Using the id's hash as the notification id means a row raised again on a later poll
            // replaces its earlier notification instead of adding another.
            NotificationManagerCompat.from(ctx).notify(id.hashCode(), notif)
            true
        } catch (_: SecurityException) {
            Log.w(TAG, "no POST_NOTIFICATIONS permission")
            false
        }
    }

    private fun ensureChannel(ctx: Context) {
        // Channels exist only from API 26. Calling this every poll with the same id does not
        // create a duplicate channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(CHANNEL, "Reminders", NotificationManager.IMPORTANCE_DEFAULT)
            (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(ch)
        }
    }

    // Acks the given ids; on a 2xx response their attempt counters are dropped.
    private fun ack(ctx: Context, base: String, tok: String, ids: JSONArray) {
        // With nothing to ack, no request is made and no counters change.
        if (ids.length() == 0) return
        try {
            val c = URL("$base/v1/notifications/ack").openConnection() as HttpURLConnection
            c.requestMethod = "POST"
            c.connectTimeout = 15000
            c.readTimeout = 15000
            c.setRequestProperty("Authorization", "Bearer $tok")
            c.setRequestProperty("Content-Type", "application/json")
            c.doOutput = true
            c.outputStream.use { it.write(JSONObject().put("ids", ids).toString().toByteArray()) }
            // Any 2xx counts as success. Otherwise the counters stay, so those rows keep
            // accumulating attempts toward quarantine.
            val ok = c.responseCode in 200..299
            c.disconnect()
            if (ok) {
                val editor = ctx.getSharedPreferences(ATTEMPT_PREFS, Context.MODE_PRIVATE).edit()
                // Only the ids sent in this request are cleared from the attempt file.
                for (i in 0 until ids.length()) editor.remove(ids.optString(i))
                editor.apply()
            }
        } catch (e: Exception) {
            // On an exception the counters are left untouched, just as with a non-2xx reply.
            Log.w(TAG, "ack failed: ${e.message}")
        }
    }
}
