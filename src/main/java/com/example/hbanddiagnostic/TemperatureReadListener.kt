/*
 * Handles the temperature stage of the read. Each non-null batch is mapped by
 * SampleMapper.fromTemperature and passed to WatchDataReader.emit, and every callback first calls
 * WatchDataReader.touch(lastChange). Its progress callbacks report nothing to onProgress; they
 * only touch lastChange. On onReadOriginComplete it logs and calls WatchDataReader.proceedFromTemp
 * with the proceeded flag, the same kind of holder that TemperatureReadFallback passes to
 * temperatureFallback when it runs.
 */
package com.example.hbanddiagnostic

import com.example.hbanddiagnostic.store.HealthSample
import com.example.hbanddiagnostic.store.SampleMapper
import com.evmero.protocol.listener.data.ITemptureDataListener
import com.evmero.protocol.model.datas.TemptureData

import kotlin.jvm.internal.Ref

public class TemperatureReadListener internal constructor(
    internal val lastChange: Ref.LongRef,
    internal val deviceId: String,
    internal val newMetric: IntArray,
    internal val onSamples: (List<HealthSample>) -> Unit,
    internal val reader: WatchDataReader,
    internal val proceeded: Ref.BooleanRef,
    internal val watchDay: Int,
    internal val done: Ref.BooleanRef,
    internal val summary: WatchDataReader.HealthSummary,
    internal val oxyRaw: Ref.IntRef,
    internal val respRaw: Ref.IntRef,
    internal val cardiacRaw: Ref.IntRef,
    internal val hrvStreamRaw: Ref.IntRef,
    internal val onComplete: (WatchDataReader.HealthSummary) -> Unit
) : ITemptureDataListener {
    public override fun onTemptureDataListDataChange(list: List<TemptureData>?) {
        WatchDataReader.touch(this.lastChange)
        if (list != null) {
            // A null batch emits nothing, but the touch above has already run.
            WatchDataReader.emit(this.newMetric, this.onSamples, SampleMapper.fromTemperature(list, this.deviceId, System.currentTimeMillis()))
        }
    }

    public override fun onReadOriginProgressDetail(day: Int, date: String?, allPackage: Int, currentPackage: Int) {
        WatchDataReader.touch(this.lastChange)
    }

    /**
     * Unlike in the origin listener, progress here is neither scaled nor posted to reader.main.
     */
    public override fun onReadOriginProgress(progress: Float) {
        WatchDataReader.touch(this.lastChange)
    }

    public override fun onReadOriginComplete() {
        WatchDataReader.touch(this.lastChange)
        this.reader.onLog("[Read] temperature complete")
        WatchDataReader.proceedFromTemp(this.proceeded, this.reader, this.watchDay, this.done, this.summary, this.newMetric, this.oxyRaw, this.respRaw, this.cardiacRaw, this.hrvStreamRaw, this.onComplete, this.lastChange, this.deviceId, this.onSamples)
    }
}
