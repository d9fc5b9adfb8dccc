/*
 * Receives manually detected blood-composition records from the watch. Each non-null batch is
 * mapped with SampleMapper.fromBloodComponent and handed to WatchDataReader.emit together with the
 * newMetric array and the onSamples callback. Every callback first passes lastChange to
 * WatchDataReader.touch. A completed read and a failed read both end in the same call to
 * WatchDataReader.proceedFromBloodComp, with the same summary, flag and counter holders, so a
 * failure does not stop the sequence.
 */
package com.example.hbanddiagnostic

import com.example.hbanddiagnostic.store.HealthSample
import com.example.hbanddiagnostic.store.SampleMapper
import com.evmero.protocol.listener.data.AbsDeviceManualDetectDataListener
import com.evmero.protocol.model.datas.BloodComponentManualData

import kotlin.jvm.internal.Ref

public class BloodCompReadListener internal constructor(
    internal val lastChange: Ref.LongRef,
    internal val deviceId: String,
    internal val newMetric: IntArray,
    internal val onSamples: (List<HealthSample>) -> Unit,
    internal val reader: WatchDataReader,
    internal val proceeded: Ref.BooleanRef,
    internal val done: Ref.BooleanRef,
    internal val summary: WatchDataReader.HealthSummary,
    internal val oxyRaw: Ref.IntRef,
    internal val respRaw: Ref.IntRef,
    internal val cardiacRaw: Ref.IntRef,
    internal val hrvStreamRaw: Ref.IntRef,
    internal val onComplete: (WatchDataReader.HealthSummary) -> Unit
) : AbsDeviceManualDetectDataListener() {
    public override fun onBloodComponentManualDataChange(list: List<BloodComponentManualData>?) {
        WatchDataReader.touch(this.lastChange)
        // A null batch is skipped, but the touch above has already run.
        if (list != null) {
            WatchDataReader.emit(this.newMetric, this.onSamples, SampleMapper.fromBloodComponent(list, this.deviceId, System.currentTimeMillis()))
        }
    }

    public override fun onReadComplete() {
        WatchDataReader.touch(this.lastChange)
        this.reader.onLog("[Read] blood composition complete")
        // The only difference from onReadFail is this log line, and onReadFail carries on with
        // identical arguments.
        WatchDataReader.proceedFromBloodComp(this.proceeded, this.done, this.summary, this.newMetric, this.oxyRaw, this.respRaw, this.cardiacRaw, this.hrvStreamRaw, this.reader, this.onComplete)
    }

    public override fun onReadFail() {
        WatchDataReader.touch(this.lastChange)
        WatchDataReader.proceedFromBloodComp(this.proceeded, this.done, this.summary, this.newMetric, this.oxyRaw, this.respRaw, this.cardiacRaw, this.hrvStreamRaw, this.reader, this.onComplete)
    }
}
