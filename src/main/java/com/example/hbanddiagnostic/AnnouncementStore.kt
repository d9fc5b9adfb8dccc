package com.example.hbanddiagnostic

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Announcements, cached on device in SharedPreferences.
 *
 * Newest-first, capped at [CAP] entries. Callers get genuinely-new ids back via
 * [upsert] and decide whether to notify — this store never notifies.
 */
object AnnouncementStore {

    /**
     * Renaming the file or key orphans the stored list, which then reads as empty.
     */
    private const val PREFS = "psaim_announcements"
    private const val KEY = "list_v1"
    private const val CAP = 100

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun all(ctx: Context): List<Announcement> {
        val raw = prefs(ctx).getString(KEY, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                Announcement(
                    id = o.optString("id"),
                    title = o.optString("title"),
                    body = o.optString("body"),
                    severity = if (o.isNull("severity")) null else o.optString("severity"),
                    createdAt = o.optString("createdAt"),
                    read = o.optBoolean("read", false),
                )
            }.sortedByDescending { it.createdAt }
        } catch (_: Exception) {
            // Corrupt JSON yields an empty list; the next save overwrites it.
            emptyList()
        }
    }

    /**
     * Merge freshly-synced announcements into the cache. Returns the ids that were
     * NOT already present (genuinely new → the caller may raise a notification);
     * already-known ids keep their `read` flag so a re-sync never resurrects an
     * announcement the user has read.
     */
    fun upsert(ctx: Context, incoming: List<Announcement>): List<String> {
        // An id repeated inside incoming is reported once; the later copy wins.
        val byId = all(ctx).associateBy { it.id }.toMutableMap()
        val newIds = mutableListOf<String>()
        for (a in incoming) {
            val existing = byId[a.id]
            if (existing == null) {
                byId[a.id] = a
                newIds.add(a.id)
            } else {
                byId[a.id] = a.copy(read = existing.read)
            }
        }
        // The cap runs after the merge: with 100 cached rows and 3 new ones older than all, the 3
        // ids are returned but none is kept.
        save(ctx, byId.values.sortedByDescending { it.createdAt }.take(CAP))
        return newIds
    }

    fun markRead(ctx: Context, id: String) {
        // An unknown id rewrites the list unchanged.
        save(ctx, all(ctx).map { if (it.id == id) it.copy(read = true) else it })
    }

    fun markAllRead(ctx: Context) {
        save(ctx, all(ctx).map { it.copy(read = true) })
    }

    fun unreadCount(ctx: Context): Int = all(ctx).count { !it.read }

    fun clear(ctx: Context) {
        prefs(ctx).edit().remove(KEY).apply()
    }

    private fun save(ctx: Context, rows: List<Announcement>) {
        val arr = JSONArray()
        rows.forEach { a ->
            arr.put(JSONObject().apply {
                put("id", a.id)
                put("title", a.title)
                put("body", a.body)
                put("severity", a.severity ?: JSONObject.NULL)
                put("createdAt", a.createdAt)
                put("read", a.read)
            })
        }
        // apply() persists asynchronously, but the next all() already sees the new value.
        prefs(ctx).edit().putString(KEY, arr.toString()).apply()
    }
}
