package com.example.hbanddiagnostic

import android.util.Log
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * App-side debug trace: keeps the last [CAP] lines in memory and mirrors each
 * line to logcat under the PSAIM-<TAG> tag.
 *
 * [hashId] produces an opaque, non-reversible handle (sha256 + truncate) so the
 * same ID can be correlated across logs without logging it raw.
 */
object PsaimLog {
    private const val CAP = 200
    private val ring = ArrayDeque<String>()
    /**
     * SimpleDateFormat is not thread-safe; it is only used inside the synchronized log().
     */
    private val fmt = SimpleDateFormat("HH:mm:ss", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    @Synchronized
    fun log(tag: String, message: String) {
        val line = "${fmt.format(System.currentTimeMillis())} [$tag] $message"
        ring.addLast(line)
        // Drops the oldest lines, keeping at most 200.
        while (ring.size > CAP) ring.removeFirst()
        // Logcat gets the bare message; only the ring copy carries the UTC timestamp.
        Log.i("PSAIM-$tag", message)
    }

    @Synchronized
    fun recent(): List<String> = ring.toList()

    @Synchronized
    fun clear() = ring.clear()

    /** sha256(uppercased value) hex, 12 chars. null or "" -> null. Never reversible, but correlates. */
    fun hashId(value: String?): String? {
        if (value.isNullOrEmpty()) return null
        // Uppercasing makes "ab:cd" and "AB:CD" give the same handle; 12 hex chars keep 48 bits.
        val d = MessageDigest.getInstance("SHA-256").digest(value.uppercase().toByteArray())
        return d.joinToString("") { "%02x".format(it) }.take(12)
    }
}
