/*
 * Handles the origin stage of a watch read, which delivers five-minute, half-hour, HRV and SpO2
 * batches. Five-minute records fold heart rate, respiration, steps and blood pressure into the
 * shared HealthSummary. SpO2 records bump the raw counters held in the Ref.IntRef holders. Most
 * batches are also mapped by SampleMapper and passed to WatchDataReader.emit, and every callback
 * starts with WatchDataReader.touch(lastChange). Progress is scaled into the first 80% and posted
 * to reader.main, and onReadOriginComplete passes all its holders and callbacks to
 * WatchDataReader.readSleep.
 */
package com.example.hbanddiagnostic

import android.util.Log

import com.example.hbanddiagnostic.store.HealthSample
import com.example.hbanddiagnostic.store.SampleMapper
import com.evmero.protocol.listener.data.IOriginData3Listener
import com.evmero.protocol.model.datas.HRVOriginData
import com.evmero.protocol.model.datas.OriginData3
import com.evmero.protocol.model.datas.OriginHalfHourData
import com.evmero.protocol.model.datas.Spo2hOriginData

import kotlin.jvm.internal.Ref

public class OriginDataReadListener internal constructor(
    internal val summary: WatchDataReader.HealthSummary,
    internal val loggedNzOrigin: Ref.BooleanRef,
    internal val deviceId: String,
    internal val lastChange: Ref.LongRef,
    internal val newMetric: IntArray,
    internal val onSamples: (List<HealthSample>) -> Unit,
    internal val oxyRaw: Ref.IntRef,
    internal val respRaw: Ref.IntRef,
    internal val cardiacRaw: Ref.IntRef,
    internal val hrvStreamRaw: Ref.IntRef,
    internal val dumpedOxyKeys: Ref.BooleanRef,
    internal val loggedNzSpo2: Ref.BooleanRef,
    internal val reader: WatchDataReader,
    internal val onProgress: (Float) -> Unit,
    internal val watchDay: Int,
    internal val done: Ref.BooleanRef,
    internal val onComplete: (WatchDataReader.HealthSummary) -> Unit
) : IOriginData3Listener {
    public override fun onOriginFiveMinuteListDataChange(list: List<OriginData3>?) {
        WatchDataReader.touch(this.lastChange)
        if (list == null) return
        // Logs a sample of the first non-empty batch only, because the count is checked before
        // this batch is counted. The isEmpty test keeps first() from throwing on an empty list.
        if (this.summary.fiveMinRecords < 1 && !list.isEmpty()) {
            val first = list.first()
            Log.i("PSAIM-Reader", "5min batch=" + list.size + " first hr=" + first.rateValue + " step=" + first.stepValue + " bp=" + first.highValue + "/" + first.lowValue + " @" + first.getmTime())
        }
        for (data in list) {
            // Each record counts, even one whose values are all zero or out of range.
            this.summary.fiveMinRecords++
            val ppgs = data.ppgs
            if (ppgs != null) {
                for (hr in ppgs) {
                    // only plausible heart rates (1..250) are counted
                    if (hr in 1..250) {
                        this.summary.hrSamples++
                        this.summary.latestHr = hr
                        // A minHr of 0 means no reading yet, so the first plausible rate always
                        // sets it. For example, rates 0, 72, 300, 65 add 2 to hrSamples and leave
                        // latestHr 65, minHr 65 and maxHr 72.
                        if (this.summary.minHr == 0 || hr < this.summary.minHr) {
                            this.summary.minHr = hr
                        }
                        if (hr > this.summary.maxHr) {
                            this.summary.maxHr = hr
                        }
                    }
                }
            }
            val resRates = data.resRates
            if (resRates != null) {
                for (resp in resRates) {
                    // only plausible respiration rates (1..70) are counted
                    if (resp in 1..70) {
                        this.summary.latestResp = resp
                        // minResp follows the same 0-means-unset rule as minHr.
                        if (this.summary.minResp == 0 || resp < this.summary.minResp) {
                            this.summary.minResp = resp
                        }
                        if (resp > this.summary.maxResp) {
                            this.summary.maxResp = resp
                        }
                    }
                }
            }
            // maxSteps keeps the largest step value seen across all records and batches.
            this.summary.maxSteps = Math.max(this.summary.maxSteps, data.stepValue)
            // Blood pressure is taken only from records with a positive high value, and the low
            // value is copied with it as is, even when it is zero.
            if (data.highValue > 0) {
                this.summary.latestHigh = data.highValue
                this.summary.latestLow = data.lowValue
            }
            // Once a record has been logged, only the logging below is skipped; the summary
            // updates above still run for every record.
            if (this.loggedNzOrigin.element) continue
            // log the first record carrying any non-zero value
            if (data.highValue <= 0 && data.stepValue <= 0) {
                val ppgValues = data.ppgs
                var found = false
                if (ppgValues != null) {
                    for (hr in ppgValues) {
                        if (hr in 1..250) {
                            found = true
                            break
                        }
                    }
                }
                if (!found) continue
            }
            this.loggedNzOrigin.element = true
            Log.i("PSAIM-Reader", "NZ-origin @" + data.getmTime() + ": " + data)
        }
        // The whole batch goes to SampleMapper.fromOrigin, not just the values that passed the
        // range checks above.
        WatchDataReader.emit(this.newMetric, this.onSamples, SampleMapper.fromOrigin(list, this.deviceId, System.currentTimeMillis()))
    }

    public override fun onOriginHalfHourDataChange(data: OriginHalfHourData?) {
        WatchDataReader.touch(this.lastChange)
        // Counts every call, including one with null data; nothing else is read from it.
        this.summary.halfHourRecords++
    }

    public override fun onOriginHRVOriginListDataChange(list: List<HRVOriginData>?) {
        WatchDataReader.touch(this.lastChange)
        if (list == null) return
        // When WatchLink.supportsHrv is false the batch is dropped without emitting, after touch
        // has already run.
        if (!WatchLink.supportsHrv) return
        WatchDataReader.emit(this.newMetric, this.onSamples, SampleMapper.fromHrvOrigin(list, this.deviceId, System.currentTimeMillis()))
    }

    public override fun onOriginSpo2OriginListDataChange(list: List<Spo2hOriginData>?) {
        WatchDataReader.touch(this.lastChange)
        if (list == null) return
        for (data in list) {
            // Every SpO2 record bumps spo2Records and oxyRaw. The respiration, cardiac and HRV
            // counters count only records with a positive value, so 10 records with 4 positive
            // respiration rates raise oxyRaw by 10 and respRaw by 4.
            this.summary.spo2Records++
            this.oxyRaw.element++
            if (data.respirationRate > 0) {
                this.respRaw.element++
            }
            if (data.cardiacLoad > 0) {
                this.cardiacRaw.element++
            }
            if (data.gethRVariation() > 0) {
                this.hrvStreamRaw.element++
            }
            // This logs the first record whatever its values. loggedNzSpo2 below waits for the
            // first positive oxygen value, which may be above 100 and then is not stored as
            // latestSpo2.
            if (!this.dumpedOxyKeys.element) {
                this.dumpedOxyKeys.element = true
                Log.d("PSAIM-Reader", "first oxygen record keys: " + data)
            }
            val oxygenValue = data.oxygenValue
            if (oxygenValue in 1..100) {
                this.summary.latestSpo2 = oxygenValue
            }
            if (!this.loggedNzSpo2.element && oxygenValue > 0) {
                this.loggedNzSpo2.element = true
                Log.i("PSAIM-Reader", "NZ-spo2 @" + data.getmTime() + ": " + data)
            }
        }
        WatchDataReader.emit(this.newMetric, this.onSamples, SampleMapper.fromSpo2(list, this.deviceId, System.currentTimeMillis()))
    }

    public override fun onReadOriginProgressDetail(day: Int, date: String?, allPackage: Int, currentPackage: Int) {
        WatchDataReader.touch(this.lastChange)
        Log.i("PSAIM-Reader", "origin day=" + day + " date=" + date + " [" + currentPackage + "/" + allPackage + "]")
    }

    public override fun onReadOriginProgress(progress: Float) {
        WatchDataReader.touch(this.lastChange)
        Log.i("PSAIM-Reader", "origin progress=" + progress)
        // Progress is posted to reader.main, so onProgress runs on that handler's thread. For
        // example, an origin progress of 0.5 is reported as 0.4.
        // origin data covers the first 80% of the overall progress
        this.reader.main.post { this.onProgress(progress * 0.8f) }
    }

    public override fun onReadOriginComplete() {
        WatchDataReader.touch(this.lastChange)
        this.reader.onLog("[Read] origin complete: " + this.summary.fiveMinRecords + "×5-min, " + this.summary.halfHourRecords + "×30-min, " + this.summary.spo2Records + "×SpO₂")
        WatchDataReader.readSleep(this.reader, this.watchDay, this.summary, this.deviceId, this.lastChange, this.newMetric, this.onSamples, this.onProgress, this.done, this.oxyRaw, this.respRaw, this.cardiacRaw, this.hrvStreamRaw, this.onComplete)
    }
}
