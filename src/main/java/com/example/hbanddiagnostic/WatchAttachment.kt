package com.example.hbanddiagnostic

import android.content.Context
import android.util.Log

import com.example.hbanddiagnostic.ui.ConnectionManager

/**
 * Releases the OS-level claims this device holds on a watch MAC: the tracked
 * [WatchLink] session, a live OS link, optionally the bond, and the notify relay.
 */
object WatchAttachment {
    private const val TAG = "PSAIM-Sever"

    /**
     * Sever this device's OS attachment to [mac] (or to whichever MAC is currently
     * tracked in [WatchLink] when [mac] is null). Pass [removeBond] = true to also
     * clear the OS bond.
     */
    fun sever(
        context: Context,
        mac: String?,
        reason: String,
        removeBond: Boolean = false,
    ) {
        val appCtx = context.applicationContext
        Log.i(TAG, "$reason (mac=${mac ?: "?"}, removeBond=$removeBond)")
        val adapter = EvmeroAndroidAdapter(appCtx)
        // Drop the tracked session first when it belongs to this MAC (or no MAC was given).
        if (mac == null || WatchLink.mac.value == mac) {
            WatchLink.disconnect(appCtx)
        }
        // A null mac only drops the tracked session above; OS link release, bond removal and relay
        // reset all need a concrete address.
        if (mac != null) {
            if (adapter.isConnected(mac)) adapter.releaseOsLink(mac) { }
            if (removeBond) adapter.removeBond(mac)
            WatchNotifyRelay.reset(appCtx, mac)
        }
        // Runs for every call, null mac included, so ConnectionManager is told of each sever.
        ConnectionManager.noteSevered(mac)
    }
}
