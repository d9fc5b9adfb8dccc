/*
 * Runnable that re-posts itself on reader.main to track a health read that is still running.
 * Another component must post it first and update lastChange whenever progress arrives. Once done
 * is set, it stops re-posting. When progress stalls, it passes every accumulated ref to
 * readAllHealthFinish with a stall label.
 */
package com.example.hbanddiagnostic

import kotlin.jvm.internal.Ref

/** Progress watchdog: once nothing has changed for 25 s, force-finish with partial results; otherwise re-check every 5 s. */
internal class ReadAllHealthWatchdog(
    private val done: Ref.BooleanRef,
    private val lastChange: Ref.LongRef,
    private val reader: WatchDataReader,
    private val summary: WatchDataReader.HealthSummary,
    private val newMetric: IntArray,
    private val oxyRaw: Ref.IntRef,
    private val respRaw: Ref.IntRef,
    private val cardiacRaw: Ref.IntRef,
    private val hrvStreamRaw: Ref.IntRef,
    private val onComplete: (WatchDataReader.HealthSummary) -> Unit
) : Runnable {
    override fun run() {
        // Returning without re-posting ends the polling loop.
        if (done.element) return
        // The comparison is strict. At 20 s idle it re-posts. At exactly 25,000 ms it re-posts
        // again. The next check, about 30 s, finishes.
        if (System.currentTimeMillis() - lastChange.element > 25_000) {
            readAllHealthFinish(
                done, summary, newMetric, oxyRaw, respRaw, cardiacRaw, hrvStreamRaw,
                reader, onComplete, "stalled — partial"
            )
        } else {
            reader.main.postDelayed(this, 5_000)
        }
    }
}
