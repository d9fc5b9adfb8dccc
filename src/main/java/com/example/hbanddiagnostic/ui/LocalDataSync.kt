/*
 * Runs one sync pass, shows its outcome as status text, then reloads local store figures on the IO
 * dispatcher and applies them on the main thread. The syncing flag covers only the engine call.
 * The refresh is launched in the given scope and can finish after runSyncAndRefresh returns, so
 * the counts may update after the status text.
 */
package com.example.hbanddiagnostic.ui

import androidx.compose.runtime.MutableState
import com.example.hbanddiagnostic.store.LocalStore
import com.example.hbanddiagnostic.sync.SyncEngine
import com.example.hbanddiagnostic.store.SampleType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Drive one sync attempt and refresh local counts. */
suspend fun runSyncAndRefresh(
    engine: SyncEngine,
    syncing: MutableState<Boolean>,
    syncMsg: MutableState<String>,
    scope: CoroutineScope,
    store: LocalStore,
    total: MutableState<Int>,
    pending: MutableState<Int>,
    perType: MutableState<List<Pair<String, Int>>>,
    latestHr: MutableState<Int?>,
    latestSpo2: MutableState<Int?>,
    freshness: MutableState<String>,
) {
    syncing.value = true
    syncMsg.value = "syncing…"
    val report = engine.syncOnce()
    syncMsg.value =
        if (report.ok) "✓ pushed ${report.pushed}, ${report.pendingRemaining} pending"
        else "✗ ${report.error}"
    syncing.value = false
    // Refreshes after both success and failure, so the pending count reflects whatever the push
    // removed.
    refreshLocalData(scope, store, total, pending, perType, latestHr, latestSpo2, freshness)
}

/** Loads the local store's counts, latest readings and newest time off the main thread, then applies them. */
fun refreshLocalData(
    scope: CoroutineScope,
    store: LocalStore,
    total: MutableState<Int>,
    pending: MutableState<Int>,
    perType: MutableState<List<Pair<String, Int>>>,
    latestHr: MutableState<Int?>,
    latestSpo2: MutableState<Int?>,
    freshness: MutableState<String>,
) {
    scope.launch(Dispatchers.IO) {
        // Types with zero samples are dropped, so perType lists only the types present, keyed by
        // wire name.
        val counts = SampleType.entries.map { it.wire to store.countOf(it) }.filter { it.second > 0 }
        // This is the newest end time across all types, or null when no type has a latest sample,
        // which shows as no data yet.
        val newest = SampleType.entries.mapNotNull { store.latest(it)?.endTs }.maxOrNull()
        val t = store.totalCount()
        val p = store.pendingCount()
        val hr = store.latest(SampleType.HEART_RATE)
        val ox = store.latest(SampleType.SPO2)
        // State is written on the main thread only after all store reads have finished.
        withContext(Dispatchers.Main) {
            applyLocalData(t, p, counts, hr, ox, newest, total, pending, perType, latestHr, latestSpo2, freshness)
        }
    }
}
