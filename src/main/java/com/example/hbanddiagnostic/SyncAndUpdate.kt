package com.example.hbanddiagnostic

import android.content.Context
import com.example.hbanddiagnostic.store.LocalStore
import com.example.hbanddiagnostic.sync.DeviceState
import com.example.hbanddiagnostic.sync.SyncEngine
import com.example.hbanddiagnostic.sync.cloudClientFor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * One-tap "sync everything now + push the latest watch configuration".
 *
 * `run()` refreshes the device state, does one fresh health read, one
 * immediate cloud sync, then re-runs the [WatchDefaults] →
 * [WatchMonitoring] config chain so the connected watch gets values from
 * current app state. The callback-based health read is bridged with
 * suspendCancellableCoroutine.
 */
object SyncAndUpdate {
    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running

    private val _statusLine = MutableStateFlow<String?>(null)
    val statusLine: StateFlow<String?> = _statusLine

    /** Last finished run's outcome, for a short confirmation line. */
    private val _outcome = MutableStateFlow<String?>(null)
    val outcome: StateFlow<String?> = _outcome

    suspend fun run(ctx: Context) {
        // A tap while a run is in progress returns at once and leaves outcome and statusLine
        // untouched.
        if (_running.value) return
        // Checked before running is set, so a not-connected tap only writes the outcome message
        // and never clears the status line.
        if (!WatchLink.connected.value || WatchLink.mac.value == null) {
            _outcome.value = ctx.getString(R.string.syncupdate_not_connected)
            return
        }
        _running.value = true
        // Cleared so observers don't show the previous run's result while this one is in progress.
        _outcome.value = null
        try {
            // 1. Refresh device state from the cloud.
            _statusLine.value = ctx.getString(R.string.syncupdate_step_cloud)
            DeviceState.refresh(ctx)

            // 2. Fresh health read. If starting the read throws, resume
            //    with null so the run continues without a summary.
            _statusLine.value = ctx.getString(R.string.syncupdate_step_read)
            val store = LocalStore.get(ctx)
            val reader = WatchDataReader(ctx)
            // Resolved once so each progress tick only concatenates; e.g. frac 0.42 shows the
            // label followed by "42%".
            val readLabel = ctx.getString(R.string.syncupdate_step_read)
            // Suspends until onComplete fires or readAllHealth throws. The isActive checks stop a
            // second resume, or one after cancellation, from throwing.
            val summary = suspendCancellableCoroutine<WatchDataReader.HealthSummary?> { cont ->
                try {
                    reader.readAllHealth(
                        onProgress = { frac ->
                            _statusLine.value =
                                readLabel + " " + (frac * 100).toInt() + "%"
                        },
                        onSamples = { samples -> store.upsertAll(samples) },
                        onComplete = { s -> if (cont.isActive) cont.resume(s) },
                    )
                } catch (_: Throwable) {
                    if (cont.isActive) cont.resume(null)
                }
            }

            // 3. One immediate cloud sync so the snapshot reflects the read above.
            _statusLine.value = ctx.getString(R.string.syncupdate_step_push)
            val engine = SyncEngine(ctx, store, cloudClientFor(ctx))
            val report = engine.syncOnce()

            // 4. Re-push the full watch config chain from current app state.
            _statusLine.value = ctx.getString(R.string.syncupdate_step_watch)
            WatchDefaults.invalidate(ctx)
            WatchDefaults.applyForConnectedWatch(ctx)
            WatchMonitoring.applyForConnectedWatch(ctx)
            WatchNotifyRelay.ensureRelayReady(ctx)

            // A null summary (the read failed to start, or onDone passed null) selects the no-read
            // message even though the cloud sync still ran.
            _outcome.value = if (summary != null) {
                ctx.getString(R.string.syncupdate_done, report.pushed)
            } else {
                ctx.getString(R.string.syncupdate_done_noread)
            }
        } finally {
            // Runs even when a step throws or the coroutine is cancelled, so the next tap is never
            // blocked by a stale running flag.
            _running.value = false
            _statusLine.value = null
        }
    }
}
