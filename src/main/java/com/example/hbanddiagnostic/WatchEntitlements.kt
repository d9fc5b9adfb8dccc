package com.example.hbanddiagnostic

import android.content.Context
import android.util.Log
import com.example.hbanddiagnostic.sync.CloudConfig
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object WatchEntitlements {
    private const val PREFS = "psaim_entitlements"
    private const val TAG = "PSAIM-Ent"

    // refresh() fetches the policy and fills `allowed`.
    // Empty version (policy unknown) == everything allowed.
    @Volatile private var allowed: Set<String> = emptySet()
    @Volatile private var version: String = ""
    // The role that produced [allowed]. Persisted like the policy so it survives a cold start and
    // is known before the first network fetch.
    @Volatile var role: String = ""
        private set

    // "New in your app": keys added since the previous policy. Set only when the version changed
    // and neither this nor the previous update was a preview. Cleared by acknowledgeNew().
    @Volatile var newlyAllowed: List<String> = emptyList()
        private set

    // Preview-switch guard: the previous update's view-as state. A preview toggle flips the
    // fetched scope (viewAs=patient vs the real role) without any real policy change, so it must
    // not fire "new feature unlocked" either on the flip or on the update right after it.
    @Volatile private var lastWasPreview: Boolean = false

    fun load(ctx: Context) {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        allowed = p.getStringSet("allowed", emptySet())?.toSet() ?: emptySet()
        version = p.getString("version", "") ?: ""
        role = p.getString("role", "") ?: ""
    }

    /** Read just the persisted role without loading the allowed set. */
    fun persistedRole(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("role", "") ?: ""

    /**
     * An empty version means the policy is unknown, so every key is allowed. That covers a fresh
     * install before any fetch and a response that has no "version" field.
     */
    fun isAllowed(key: String): Boolean = version.isEmpty() || allowed.contains(key)

    /** Fetch the policy from the cloud. Returns true when the policy version changed. */
    fun refresh(ctx: Context): Boolean {
        val base = CloudConfig.apiBaseUrl(ctx) ?: return false
        val refresh = CloudConfig.token(ctx) ?: return false
        // viewAs preview: ask for the patient's scope.
        val viewAs = if (AppFlow.viewAsUser.value) "?viewAs=patient" else ""
        return try {
            val c = URL(base + "/v1/settings/entitlements" + viewAs).openConnection() as HttpURLConnection
            c.requestMethod = "GET"; c.connectTimeout = 15_000; c.readTimeout = 15_000
            c.setRequestProperty("Authorization", "Bearer $refresh"); c.setRequestProperty("Accept", "application/json")
            // A non-200 reply or any exception returns false and leaves allowed, role and version
            // exactly as they were.
            if (c.responseCode != 200) { Log.w(TAG, "fetch HTTP ${c.responseCode}"); return false }
            val j = JSONObject(c.inputStream.bufferedReader().use { it.readText() })
            val arr = j.getJSONArray("allowed")
            val newSet = (0 until arr.length()).map { arr.getString(it) }.toSet()
            val newVersion = j.optString("version", "")
            val isPreview = AppFlow.viewAsUser.value
            // These values are captured before the fields are overwritten below. With no previous
            // version, the first policy ever received never fills newlyAllowed, so a fresh install
            // does not report every key as new.
            val hadVersion = version.isNotEmpty()
            val added = newSet - allowed
            val changed = newVersion != version
            allowed = newSet
            // If the response has no "role", the current role is kept.
            role = j.optString("role", role)
            version = newVersion
            // The "New in your app" banner is suppressed for a preview flip.
            if (hadVersion && changed && added.isNotEmpty() && !isPreview && !lastWasPreview) {
                // This replaces the list rather than merging into it. When the guard fails, an
                // unacknowledged list from an earlier update stays as it is.
                newlyAllowed = added.sorted()
            }
            // This is updated on every successful fetch, so the first real update after leaving
            // preview is also suppressed.
            lastWasPreview = isPreview
            persist(ctx)
            // The role may have changed, so AppFlow's admin state is refreshed.
            AppFlow.refreshAdmin(ctx)
            Log.i(TAG, "role=$role allowed=${newSet.size} version=$newVersion new=${added.sorted()}")
            // This is true on any version change, even when no keys were added.
            changed
        } catch (e: Exception) { Log.w(TAG, "fetch failed: ${e.message}"); false }
    }

    /** Applies a policy obtained elsewhere, with the same new-key detection and preview guard as
     *  refresh(). */
    fun apply(ctx: Context, role: String, allowed: Set<String>, version: String) {
        val isPreview = AppFlow.viewAsUser.value
        val hadVersion = this.version.isNotEmpty()
        val added = allowed - this.allowed
        val changed = version != this.version
        this.allowed = allowed
        this.role = role
        this.version = version
        if (hadVersion && changed && added.isNotEmpty() && !isPreview && !lastWasPreview) {
            newlyAllowed = added.sorted()
        }
        lastWasPreview = isPreview
        persist(ctx)
        AppFlow.refreshAdmin(ctx)
    }

    fun acknowledgeNew() { newlyAllowed = emptyList() }

    private fun persist(ctx: Context) {
        // During a preview the patient-scope allowed set and version are still written; only the
        // role is held back.
        val ed = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putStringSet("allowed", allowed).putString("version", version)
        // Never let a "preview as patient" scope fetch overwrite the real role.
        if (!AppFlow.viewAsUser.value) ed.putString("role", role)
        ed.apply()
    }

    // Display labels for the policy keys, for the "New in your app" banner.
    fun label(key: String): String = when (key) {
        "sedentary" -> "Sedentary reminder"
        "hr_alarm" -> "Heart-rate alarm"
        "language" -> "Language"
        "time" -> "Time & 12/24h"
        "units" -> "Units"
        "alarm" -> "Alarms"
        "find_device" -> "Find my watch"
        "notifications" -> "Notifications"
        "profile" -> "Personal profile"
        "raise_to_wake" -> "Raise to wake"
        "monitoring" -> "24/7 monitoring"
        else -> key
    }
}
