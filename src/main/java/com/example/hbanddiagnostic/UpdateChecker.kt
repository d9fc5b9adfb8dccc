package com.example.hbanddiagnostic

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Self-update check.
 *
 * Fetches a version manifest; if the published versionCode is newer than the
 * installed one, shows a prompt whose "Update" button opens the download URL.
 *
 * Any failure (offline, garbage response, anything) leaves the user on the
 * current version. Runs once per process, not on every Activity recreation,
 * so rotating the screen doesn't re-prompt.
 */
object UpdateChecker {
    private const val TAG = "PSAIM-Update"

    // Manifest fields: "versionCode", "versionName", "notes", "url", "mandatory"
    private const val MANIFEST_URL = "https://updates.example/android/version.json"

    private val checkedThisProcess = AtomicBoolean(false)

    /** No-op if already checked in this process. */
    suspend fun maybePrompt(activity: Activity) {
        // Set before fetching, so a failed or offline check is not retried until the process
        // restarts, and concurrent callers skip after the first.
        if (!checkedThisProcess.compareAndSet(false, true)) return
        val info = withContext(Dispatchers.IO) { fetch() } ?: return
        val installed = currentVersionCode(activity)
        // Equal codes count as current. An unreadable installed version reads as Int.MAX_VALUE, so
        // it never prompts.
        if (info.versionCode <= installed) {
            Log.i(TAG, "up to date (installed=$installed, latest=${info.versionCode})")
            return
        }
        Log.i(TAG, "update available: $installed -> ${info.versionCode}")
        withContext(Dispatchers.Main) {
            // The fetch ran off the main thread, so the activity may have closed meanwhile, and
            // showing a dialog on it would fail.
            if (activity.isFinishing || activity.isDestroyed) return@withContext
            val msg = buildString {
                append("A newer version of PSAIM (${info.versionName}) is available.")
                if (!info.notes.isNullOrBlank()) append("\n\n${info.notes}")
            }
            // When mandatory, back and outside taps don't dismiss and there is no Later button, so
            // only Update closes the dialog.
            AlertDialog.Builder(activity)
                .setTitle("Update available")
                .setMessage(msg)
                .setPositiveButton("Update") { _, _ ->
                    try {
                        // A bad URL, or no app able to open it, is logged instead of crashing.
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.url)))
                    } catch (t: Throwable) {
                        Log.w(TAG, "open download failed: ${t.message}")
                    }
                }
                .setCancelable(!info.mandatory)
                .apply { if (!info.mandatory) setNegativeButton("Later", null) }
                .show()
        }
    }

    private data class Info(
        val versionCode: Int,
        val versionName: String,
        val url: String,
        val notes: String?,
        val mandatory: Boolean,
    )

    private fun fetch(): Info? {
        return try {
            val conn = (URL(MANIFEST_URL).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 8_000
                readTimeout = 8_000
                setRequestProperty("Accept", "application/json")
            }
            if (conn.responseCode != 200) { conn.disconnect(); return null }
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            val j = JSONObject(text)
            conn.disconnect()
            // A missing or non-positive versionCode discards the whole manifest, so no prompt is
            // shown.
            Info(
                versionCode = j.optInt("versionCode", -1),
                versionName = j.optString("versionName", "?"),
                url = j.optString("url", "https://updates.example/android/app.apk"),
                notes = j.optString("notes", "").ifBlank { null },
                mandatory = j.optBoolean("mandatory", false),
            ).takeIf { it.versionCode > 0 }
        } catch (e: Exception) {
            Log.w(TAG, "version check failed: ${e.message}")
            null
        }
    }

    private fun currentVersionCode(activity: Activity): Int {
        return try {
            val pi = activity.packageManager.getPackageInfo(activity.packageName, 0)
            // Only the low 32 bits of longVersionCode are kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode.toInt()
            else @Suppress("DEPRECATION") pi.versionCode
        } catch (t: Throwable) {
            // Can't read our own version -> don't nag; treat as fully updated.
            Int.MAX_VALUE
        }
    }
}
