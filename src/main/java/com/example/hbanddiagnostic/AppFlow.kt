package com.example.hbanddiagnostic

import com.example.hbanddiagnostic.sync.CloudConfig
import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Lightweight in-memory bus for pairing, cloud-sync, demo and admin state.
 */
object AppFlow {

    private const val PREFS = "psaim_appflow"
    private const val ADMIN_KEY = "adminMode.v1"
    private const val VIEW_AS_KEY = "viewAsUser.v1"
    const val ADMIN_UNLOCK_CODE = "001100"

    private val _linked = MutableStateFlow(false)
    val linked: StateFlow<Boolean> = _linked

    private val _adminEnabled = MutableStateFlow(false)
    val adminEnabled: StateFlow<Boolean> = _adminEnabled

    private val _demoMode = MutableStateFlow(false)
    val demoMode: StateFlow<Boolean> = _demoMode

    private val _watchOwnedElsewhere = MutableStateFlow(false)
    val watchOwnedElsewhere: StateFlow<Boolean> = _watchOwnedElsewhere

    private val _synced = MutableStateFlow(false)
    val synced: StateFlow<Boolean> = _synced

    private val _viewAsUser = MutableStateFlow(false)
    val viewAsUser: StateFlow<Boolean> = _viewAsUser

    fun bootstrap(ctx: Context) {
        refreshLinked(ctx)
        _viewAsUser.value = prefs(ctx).getBoolean(VIEW_AS_KEY, false)
        refreshAdmin(ctx)
        _synced.value = _linked.value
    }

    fun refreshLinked(ctx: Context) {
        _linked.value = CloudConfig.isPaired(ctx) && !CloudConfig.needsRepair(ctx)
    }

    fun refreshAdmin(ctx: Context) {
        _adminEnabled.value = computeAdmin(ctx)
    }

    fun toggleAdmin(ctx: Context) {
        val next = !prefs(ctx).getBoolean(ADMIN_KEY, false)
        prefs(ctx).edit().putBoolean(ADMIN_KEY, next).apply()
        refreshAdmin(ctx)
    }

    /**
     * Unlock the local admin gate with the fixed override code.
     * This does not change server-side account entitlement by itself.
     */
    fun unlockAdminWithCode(ctx: Context, code: String): Boolean {
        val ok = code.trim() == ADMIN_UNLOCK_CODE
        if (!ok) return false
        prefs(ctx).edit().putBoolean(ADMIN_KEY, true).apply()
        refreshAdmin(ctx)
        return true
    }

    /**
     * Lets an admin preview the app as a normal user. The choice is persisted
     * and the admin gate is recomputed from it.
     */
    fun setViewAsUser(ctx: Context, asUser: Boolean) {
        prefs(ctx).edit().putBoolean(VIEW_AS_KEY, asUser).apply()
        _viewAsUser.value = asUser
        refreshAdmin(ctx)
    }

    /** True for the persisted admin override or an admin/developer role, ignoring "view as user". */
    fun realAdminEnabled(ctx: Context): Boolean = computeRealAdmin(ctx)

    fun markSynced() { _synced.value = true }

    fun resetSynced() {
        _synced.value = false
        _watchOwnedElsewhere.value = false
    }

    fun setWatchOwnedElsewhere(owned: Boolean) { _watchOwnedElsewhere.value = owned }

    fun enableDemoMode() { _demoMode.value = true }

    fun exitDemoMode() { _demoMode.value = false }

    private fun computeAdmin(ctx: Context): Boolean {
        if (prefs(ctx).getBoolean(VIEW_AS_KEY, false)) return false
        return computeRealAdmin(ctx)
    }

    private fun computeRealAdmin(ctx: Context): Boolean {
        val p = prefs(ctx)
        if (p.getBoolean(ADMIN_KEY, false)) return true
        val role = WatchEntitlements.persistedRole(ctx).lowercase()
        return role == "admin" || role == "developer"
    }

    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
