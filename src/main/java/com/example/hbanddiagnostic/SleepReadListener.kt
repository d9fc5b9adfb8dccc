/*
 * Handles the sleep stage of the read. Each day's SleepData updates the last-sleep fields of the
 * shared HealthSummary and, when SampleMapper.fromSleep returns a sample, is emitted as a
 * one-element list. Every callback first calls WatchDataReader.touch(lastChange). Sleep progress
 * is mapped into the last 20% of the overall value, and onReadSleepComplete passes its holders and
 * callbacks on to WatchDataReader.readTemp.
 */
package com.example.hbanddiagnostic


import com.example.hbanddiagnostic.store.HealthSample
import com.example.hbanddiagnostic.store.SampleMapper
import com.evmero.protocol.listener.data.ISleepDataListener
import com.evmero.protocol.model.datas.SleepData

import kotlin.jvm.internal.Ref

public class SleepReadListener internal constructor(
    internal val summary: WatchDataReader.HealthSummary,
    internal val deviceId: String,
    internal val lastChange: Ref.LongRef,
    internal val newMetric: IntArray,
    internal val onSamples: (List<HealthSample>) -> Unit,
    internal val reader: WatchDataReader,
    internal val onProgress: (Float) -> Unit,
    internal val watchDay: Int,
    internal val done: Ref.BooleanRef,
    internal val oxyRaw: Ref.IntRef,
    internal val respRaw: Ref.IntRef,
    internal val cardiacRaw: Ref.IntRef,
    internal val hrvStreamRaw: Ref.IntRef,
    internal val onComplete: (WatchDataReader.HealthSummary) -> Unit
) : ISleepDataListener {
    public override fun onSleepDataChange(day: String?, sleepData: SleepData?) {
        WatchDataReader.touch(this.lastChange)
        // sleepDays counts every callback, even one with null data, while the last* fields keep
        // the values of the most recent non-null day.
        this.summary.sleepDays++
        if (sleepData != null) {
            this.summary.lastSleepMin = sleepData.allSleepTime
            this.summary.lastDeepMin = sleepData.deepSleepTime
            this.summary.lastLightMin = sleepData.lowSleepTime
            this.summary.lastQuality = sleepData.sleepQulity
        }
        // fromSleep receives sleepData even when it is null, and a null result emits nothing.
        val sample: HealthSample? = SampleMapper.fromSleep(sleepData, this.deviceId, System.currentTimeMillis())
        if (sample != null) {
            WatchDataReader.emit(this.newMetric, this.onSamples, listOf(sample))
        }
    }

    public override fun onSleepProgress(progress: Float) {
        WatchDataReader.touch(this.lastChange)
        // sleep data covers the last 20% of the overall progress
        this.reader.main.post { this.onProgress(progress * 0.2f + 0.8f) }
    }

    public override fun onSleepProgressDetail(date: String?, count: Int) {
        WatchDataReader.touch(this.lastChange)
    }

    public override fun onReadSleepComplete() {
        WatchDataReader.touch(this.lastChange)
        this.reader.onLog("[Read] sleep complete: " + this.summary.sleepDays + " day(s)")
        WatchDataReader.readTemp(this.reader, this.watchDay, this.done, this.summary, this.newMetric, this.oxyRaw, this.respRaw, this.cardiacRaw, this.hrvStreamRaw, this.onComplete, this.lastChange, this.deviceId, this.onSamples)
    }
}
