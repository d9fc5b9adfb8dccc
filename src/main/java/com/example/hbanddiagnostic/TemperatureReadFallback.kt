package com.example.hbanddiagnostic

import com.example.hbanddiagnostic.store.HealthSample

import kotlin.jvm.internal.Ref

/**
 * The temperature read's 8 s fallback, a Runnable that holds the shared read state through Ref
 * holders. When it runs, it sees the done and proceeded flags and counters as they are then, not
 * as they were when it was built.
 */
public class TemperatureReadFallback(
    val done: Ref.BooleanRef,
    val reader: WatchDataReader,
    val watchDay: Int,
    val proceeded: Ref.BooleanRef,
    val summary: WatchDataReader.HealthSummary,
    val newMetric: IntArray,
    val oxyRaw: Ref.IntRef,
    val respRaw: Ref.IntRef,
    val cardiacRaw: Ref.IntRef,
    val hrvStreamRaw: Ref.IntRef,
    val onSamples: (List<HealthSample>) -> Unit,
    val lastChange: Ref.LongRef,
    val deviceId: String,
    val onComplete: (WatchDataReader.HealthSummary) -> Unit
) : Runnable {
    public override fun run() {
        // Passes every captured value unchanged, in the same order, to the WatchDataReader helper.
        WatchDataReader.temperatureFallback(this.done, this.reader, this.watchDay, this.proceeded, this.summary, this.newMetric, this.oxyRaw, this.respRaw, this.cardiacRaw, this.hrvStreamRaw, this.onSamples, this.lastChange, this.deviceId, this.onComplete)
    }
}
