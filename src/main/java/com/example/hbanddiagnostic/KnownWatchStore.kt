package com.example.hbanddiagnostic

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object KnownWatchStore {
    private const val PREFS = "psaim_known_watches"
    private const val KEY = "watches_v1"
    // MACs the user has explicitly forgotten; remember() skips them.
    private const val KEY_SUPPRESSED = "forgotten_v1"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun load(ctx: Context): List<KnownWatch> {
        // A missing key or unparsable JSON yields an empty list instead of throwing.
        val raw = prefs(ctx).getString(KEY, null) ?: return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // A missing name falls back to "PSAIM", but a missing mac empties the whole load.
                KnownWatch(o.getString("mac"), o.optString("name", "PSAIM"))
            }
        }.getOrElse { emptyList() }
    }

    fun suppressed(ctx: Context): Set<String> {
        val raw = prefs(ctx).getString(KEY_SUPPRESSED, null) ?: return emptySet()
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { arr.getString(it) }.toSet()
        }.getOrElse { emptySet() }
    }

    fun isSuppressed(ctx: Context, mac: String): Boolean = mac in suppressed(ctx)

    private fun setSuppressed(ctx: Context, s: Set<String>) {
        val arr = JSONArray()
        s.forEach { arr.put(it) }
        prefs(ctx).edit().putString(KEY_SUPPRESSED, arr.toString()).apply()
    }

    /** Removes [mac] from the forgotten set so it can be remembered again. */
    fun unsuppress(ctx: Context, mac: String) {
        val s = suppressed(ctx)
        if (mac in s) setSuppressed(ctx, s - mac)
    }

    fun remember(ctx: Context, w: KnownWatch) {
        if (isSuppressed(ctx, w.mac)) return // explicitly hidden — don't resurrect
        // Removing the same MAC and inserting at 0 keeps MACs unique and the list
        // most-recent-first.
        val cur = load(ctx).filter { it.mac != w.mac }.toMutableList()
        cur.add(0, w)
        save(ctx, cur)
    }

    fun forget(ctx: Context, mac: String) {
        save(ctx, load(ctx).filter { it.mac != mac })
        // Suppressing after removal makes later remember() calls for this MAC no-ops until
        // unsuppress().
        setSuppressed(ctx, suppressed(ctx) + mac)
    }

    /** Forget every known watch except [keep]. */
    fun forgetAll(ctx: Context, keep: String? = null) {
        // The keep MAC stays stored and unsuppressed; a null keep forgets every watch.
        load(ctx).map { it.mac }.filter { it != keep }.forEach { forget(ctx, it) }
    }

    /** Clear every suppressed MAC. */
    fun clearSuppression(ctx: Context) = prefs(ctx).edit().remove(KEY_SUPPRESSED).apply()

    /** Forget EVERYTHING locally — known watches AND suppressed MACs. */
    fun wipe(ctx: Context) = prefs(ctx).edit().remove(KEY).remove(KEY_SUPPRESSED).apply()

    /**
     * Returns the candidates that are not contained in [ownedIds].
     * Kept pure so it can be unit-tested without a device.
     */
    fun notOwned(candidateIds: List<String>, ownedIds: Set<String>): List<String> =
        candidateIds.filter { it !in ownedIds }

    /**
     * Replaces the whole stored list, keeping the given order.
     */
    private fun save(ctx: Context, list: List<KnownWatch>) {
        val arr = JSONArray()
        list.forEach { arr.put(JSONObject().put("mac", it.mac).put("name", it.name)) }
        prefs(ctx).edit().putString(KEY, arr.toString()).apply()
    }
}
