package com.example.hbanddiagnostic

import android.content.Context
import com.example.hbanddiagnostic.store.LocalStore
import com.example.hbanddiagnostic.sync.CloudConfig
import com.example.hbanddiagnostic.sync.DeviceState
import com.example.hbanddiagnostic.sync.SyncEngine
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Full per-device teardown for the "Remove this account" action:
 *
 *  - server/device state: [CloudConfig]/[DeviceState]/[SyncEngine] cleared, the
 *    known-watch list wiped, the local health DB wiped, the SyncController stopped
 *  - watch sessions: WatchAttachment.sever on every known AND currently-linked MAC
 *
 * The server side is best-effort: this POSTs /v1/account/teardown and ignores
 * any failure; the local teardown runs regardless.
 */
object AccountTeardown {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later launches still
     * run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Detach this device from one watch's OS BT bond, using a throwaway
     *  [EvmeroAndroidAdapter] per call. */
    fun releaseWatchOs(context: Context, m: String) {
        val adapter = EvmeroAndroidAdapter(context)
        adapter.removeBond(m)
        adapter.releaseOsLink(m) {}
    }

    /** Account removal: all local state, server-side best-effort, every watch
     *  severed. Reads the session credentials before [CloudConfig.clear]. */
    fun removeAccount(context: Context) {
        val api = CloudConfig.apiBaseUrl(context)
        val token = CloudConfig.token(context)

        // 1. End BLE + watch sessions for every MAC this phone knows.
        val macs = (KnownWatchStore.load(context).map { it.mac } +
                listOfNotNull(WatchLink.mac.value)).distinct()
        // With no MAC known, sever still runs once with null instead of being skipped.
        if (macs.isEmpty()) {
            WatchAttachment.sever(context, null, "remove account", true)
        } else {
            macs.forEach { WatchAttachment.sever(context, it, "remove account", true) }
        }

        // 2. Server-side teardown (best-effort).
        if (api != null && token != null) {
            // Not awaited: local teardown below starts at once, and the request uses the values
            // captured before CloudConfig.clear.
            scope.launch { serverTeardown(api, token) }
        }

        // 3. Local teardown.
        CloudConfig.clear(context)
        DeviceState.clear(context)
        SyncEngine.clearCursor(context)
        // Must come after the MAC list in step 1 is built, or known watches would not be severed.
        KnownWatchStore.wipe(context)
        SyncController.stop(context)
        AppFlow.resetSynced()
        AppFlow.exitDemoMode()
        // Runs in the background, so the DB may still hold rows when removeAccount returns.
        scope.launch(Dispatchers.IO) { LocalStore.get(context).deleteAll() }
    }

    private suspend fun serverTeardown(api: String, token: String) {
        try {
            val conn = URL("$api/v1/account/teardown").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 20_000
            conn.readTimeout = 20_000
            conn.setRequestProperty("Authorization", "Bearer $token")
            // Reading responseCode sends the request; the body is never read.
            conn.responseCode // force the send; body ignored
            conn.disconnect()
        } catch (_: Exception) {
            // offline / no such endpoint: ignored
        }
    }
}
