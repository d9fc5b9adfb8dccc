package com.example.hbanddiagnostic

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.example.hbanddiagnostic.store.HealthSample
import com.example.hbanddiagnostic.store.SampleType
import com.evmero.protocol.VPOperateManager
import com.evmero.protocol.listener.base.IBleWriteResponse
import com.evmero.protocol.listener.data.IBodyComponentReadIdListener
import com.evmero.protocol.listener.data.IECGReadDataListener
import com.evmero.protocol.model.datas.BodyComponent
import com.evmero.protocol.model.datas.EcgDetectResult
import com.evmero.protocol.model.datas.EcgDiagnosis
import com.evmero.protocol.model.datas.MiniCheckupManualData
import com.evmero.protocol.model.datas.TimeData
import com.evmero.protocol.model.enums.DeviceManualDataType
import com.evmero.protocol.model.enums.EEcgDataType
import com.evmero.protocol.model.settings.ReadOriginSetting
import java.util.Calendar
import kotlin.jvm.internal.Ref

/**
 * One-shot health data reads and live measurements through the EvmeRo SDK.
 * All results are delivered on the main thread via callbacks. Methods that can take a
 * while report progress through `onLog` so a UI can show it.
 */
class WatchDataReader(context: Context, internal val onLog: (String) -> Unit = {}) {

    // The application context is held so the SDK singleton does not keep an Activity alive.
    internal val mgr: VPOperateManager = VPOperateManager.getMangerInstance(context.applicationContext)
    internal val noopWrite = IBleWriteResponse { }
    // All result callbacks and every timeout are posted here, so user callbacks run on the main
    // thread even when the SDK calls back on another.
    internal val main = Handler(Looper.getMainLooper())

    data class Activity(val steps: Int, val kcal: Int)

    /** Read today's step / calorie counter. */
    fun readActivity(onResult: (Activity) -> Unit) {
        onLog("[Read] activity (steps)…")
        mgr.readSportStep(noopWrite) { d ->
            main.post { onResult(Activity(d?.step ?: 0, d?.kcal?.toInt() ?: 0)) }
        }
    }

    /**
     * Live heart-rate spot check via [VPOperateManager.startDetectHeart].
     * Callback = (bpm, statusName). Stops on STATE_HEART_NORMAL (once a valid reading
     * arrived), on STATE_HEART_WEAR_ERROR, or after ~35 s.
     */
    fun measureHeartRate(onUpdate: (Int, String) -> Unit, onDone: (Int) -> Unit) {
        onLog("[Measure] heart rate…")
        var done = false
        var hr = 0
        fun finish(reason: String) {
            // The timeout, the NORMAL state and the WEAR_ERROR state can all reach finish; the
            // flag stops the detector and calls onDone exactly once. The 35 s Runnable is never
            // removed and becomes a no-op.
            if (done) return; done = true
            mgr.stopDetectHeart(noopWrite)
            onLog("[Measure] HR done ($reason): $hr bpm")
            main.post { onDone(hr) }
        }
        mgr.startDetectHeart(noopWrite) { data ->
            val v = data?.data ?: 0
            val status = data?.heartStatus?.name ?: ""
            // Only 1..250 bpm is kept as the result; other values are still shown through
            // onUpdate.
            if (v in 1..250) hr = v
            main.post { onUpdate(v, status) }
            // NORMAL = a settled reading, WEAR_ERROR = watch off the wrist; other states are ignored.
            if (status == "STATE_HEART_NORMAL" && hr > 0) finish("normal")
            else if (status == "STATE_HEART_WEAR_ERROR") finish("not worn")
        }
        main.postDelayed({ finish("timeout") }, 35_000)
    }

    /** Live SpO₂ spot check (startDetectSPO2H). Runs for ~40 s; [onDone] receives the
     *  last value in 1..100 (or 0 when nothing was read). */
    fun measureSpO2(onUpdate: (Int) -> Unit, onDone: (Int) -> Unit) {
        onLog("[Measure] SpO₂…")
        var done = false
        var last = 0
        fun finish(reason: String) {
            if (done) return; done = true
            mgr.stopDetectSPO2H(noopWrite) { }
            onLog("[Measure] SpO₂ done ($reason): $last%")
            main.post { onDone(last) }
        }
        mgr.startDetectSPO2H(noopWrite) { data ->
            val v = data?.value ?: 0
            // Out-of-range values still go to onUpdate but never replace the last valid reading.
            if (v in 1..100) last = v
            main.post { onUpdate(v) }
        }
        // The SpO₂ check has no early exit: it always runs until this timeout.
        main.postDelayed({ finish("timeout") }, 40_000)
    }

    /**
     * Read everything the watch has stored, in sequence:
     * originData → sleep → temperature → blood composition, with a watchdog so it can
     * never hang. Samples are delivered per read via onSamples; the summary is for quick
     * UI display.
     */
    fun readAllHealth(days: Int = WatchLink.watchDataDay,
                      onProgress: (Float) -> Unit,
                      onSamples: (List<HealthSample>) -> Unit = {},
                      onComplete: (HealthSummary) -> Unit) {
        // Zero or negative day counts are raised to 1 so every read asks for at least a day.
        val d = if (days <= 0) 1 else days
        onLog("[Read] all health data (last $d day-capacity)…")
        Log.i(TAG, "readAllHealth start: watchDay=$d (WatchLink.watchDataDay=${WatchLink.watchDataDay})")

        val s = HealthSummary()
        // Samples are tagged "unknown" when no watch address is known.
        val mac = (WatchLink.mac.value ?: "unknown")
        // The read's shared state: the finish flag, the last progress time, per-type arrival
        // counts for the completion log, and the raw SpO2-stream counters.
        val done = Ref.BooleanRef()
        val lastChange = Ref.LongRef().apply { element = System.currentTimeMillis() }
        val newMetric = IntArray(7)
        val oxyRaw = Ref.IntRef(); val respRaw = Ref.IntRef(); val cardiacRaw = Ref.IntRef(); val hrvStreamRaw = Ref.IntRef()
        // The stages run as a chain: origin data completing starts sleep, sleep completion starts
        // temperature, temperature hands off to blood composition, and that finishes the read.
        // The watchdog can end it earlier; the finish runs only once.
        main.postDelayed(ReadAllHealthWatchdog(done, lastChange, this, s, newMetric, oxyRaw, respRaw, cardiacRaw, hrvStreamRaw, onComplete), 5_000)
        mgr.readOriginData(noopWrite, OriginDataReadListener(s, Ref.BooleanRef(), mac, lastChange, newMetric, onSamples,
            oxyRaw, respRaw, cardiacRaw, hrvStreamRaw, Ref.BooleanRef(), Ref.BooleanRef(), this, onProgress, d, done, onComplete), d)
    }

    // ---- One-step single check ----------------

    /**
     * Read the most recent one-step (single-check) measurement the watch stored, via a
     * device-manual read with DeviceManualDataType.MINI_CHECKUP over the last 30 days.
     * onResult(null) if nothing is stored or on timeout.
     */
    fun readLastOneStep(onResult: (OneStepResult?) -> Unit) {
        // The newest record by timestamp is delivered on completion; completion, failure and the
        // 15 s timeout all go through readLastOneStepFinishOnce, so onResult runs once.
        val done = Ref.BooleanRef()
        main.postDelayed({ readLastOneStepFinishOnce(done, this, onResult, null) }, 15_000)
        try {
            val types = arrayListOf(DeviceManualDataType.MINI_CHECKUP)
            // 30 × 86400 = 2,592,000 seconds back from now, in epoch seconds.
            val since = System.currentTimeMillis() / 1000 - 30 * 86400L
            mgr.readDeviceManualData(noopWrite, since, types, types, ReadLastOneStepListener(Ref.ObjectRef(), this, done, onResult))
        } catch (e: Exception) {
            Log.w(TAG, "one-step read failed: ${e.message}"); readLastOneStepFinishOnce(done, this, onResult, null)
        }
    }

    internal fun toOneStep(m: MiniCheckupManualData) = OneStepResult(
        timestampSec = m.timeStamp, heart = m.heart, oxygen = m.oxygen,
        systolic = m.highValue, diastolic = m.lowValue,
        temperature = m.temperature, skinTemp = m.baseTemperature,
        stress = m.pressure, emotion = m.emotion, fatigue = m.fatigue,
        bloodGlucose = m.bloodGlucose, hrv = m.hrv, bloodGlucoseRisk = m.bloodGlucoseRisk
    )

    // ---- Latest ECG ------------------------------------------------------

    /**
     * Read the most recent saved ECG. Sends readECGData with an all-zero TimeData as the
     * reference time and keeps the newest record from either the result list or the
     * diagnosis list, whichever arrives first. onResult(null) on failure or timeout.
     */
    fun readLastEcg(onResult: (EcgResult?) -> Unit) {
        var done = false
        // Both listeners can fire; the first non-empty list wins and the other result is dropped
        // by the done flag.
        fun finish(r: EcgResult?) { if (done) return; done = true; main.post { onResult(r) } }
        main.postDelayed({ finish(null) }, 45_000)
        try {
            mgr.readECGData(
                noopWrite,
                TimeData(0, 0, 0, 0, 0, 0, 0),
                EEcgDataType.MANUALLY,
                object : IECGReadDataListener {
                    override fun readDataFinish(resultList: MutableList<EcgDetectResult>?) {
                        resultList?.maxByOrNull { timeBeanKey(it.timeBean) }?.let { finish(toEcg(it)) }
                    }
                    override fun readDiagnosisDataFinish(resultList: MutableList<EcgDiagnosis>?) {
                        resultList?.maxByOrNull { timeBeanKey(it.timeBean) }?.let { finish(toEcgFromDiag(it)) }
                    }
                }
            )
        } catch (e: Exception) { Log.w(TAG, "ecg read failed: ${e.message}"); finish(null) }
    }

    /** Sortable key from a timeBean (yyyyMMddHHmm) — newest record = max. */
    internal fun timeBeanKey(t: TimeData?): Long =
        if (t == null) 0L else (t.year.toLong() * 100000000L + t.month * 1000000L +
            t.day * 10000L + t.hour * 100L + t.minute)

    private fun toEcg(e: EcgDetectResult) = EcgResult(
        timeBeanEpoch(e.timeBean), e.aveHeart, e.aveHrv, e.aveQT, e.duration, e.frequency,
        downsample(e.filterSignals?.toList() ?: emptyList(), 1000)
    )

    private fun toEcgFromDiag(d: EcgDiagnosis) = EcgResult(
        timeBeanEpoch(d.timeBean), d.heartRate, d.hrv, d.qtTime, d.duration, d.frequency,
        downsample(d.filterSignals?.toList() ?: emptyList(), 1000),
        d.respRate, d.pressureIndex, d.fatigueIndex, d.qrsTime, d.pwvMeanVal, d.stMeanAmp,
        d.diseaseSdnn, d.diseaseRmssd, d.diseaseRisk, d.myocarditisRisk, d.chdRisk, d.angioscleroticRisk
    )

    // ---- Latest body composition ------------------------------------------

    /**
     * Read the most recent saved body-composition measurement. Enumerates ids via
     * readBodyComponentId, then reads the stored data. onResult(null) if no id is
     * stored or on timeout.
     */
    fun readLastBodyComp(onResult: (BodyCompResult?) -> Unit) {
        val done = Ref.BooleanRef()
        fun finish(r: BodyCompResult?) = readLastBodyCompFinishOnce(done, this, onResult, r)
        main.postDelayed({ finish(null) }, 20_000)
        try {
            mgr.readBodyComponentId(noopWrite,
                object : IBodyComponentReadIdListener {
                    override fun readIdFinish(ids: ArrayList<Int>) {
                        // An empty id list ends at once with null instead of waiting out the 20 s
                        // timeout.
                        if (ids.isEmpty()) { finish(null); return }
                        // The newest entry is delivered; a failed data read sends nothing, so the 20 s
                        // timeout delivers null.
                        mgr.readBodyComponentData(noopWrite, BodyCompDataListener(this@WatchDataReader, done, onResult))
                    }
                })
        } catch (e: Exception) { Log.w(TAG, "body-comp read failed: ${e.message}"); finish(null) }
    }

    /** BMI arrives scaled (×10) on some firmware — normalise so a real 22.5 isn't
     *  stored as 225. */
    internal fun toBodyComp(b: BodyComponent): BodyCompResult {
        val bmi = b.bmi
        return BodyCompResult(
            timestampSec = timeBeanEpoch(b.timeBean), bmi = if (bmi > 80f) bmi / 10f else bmi,
            bodyFatRate = b.bodyFatRate, fatRate = b.fatRate, subcutaneousFat = b.subcutaneousFat,
            muscleRate = b.muscleRate, muscleMass = b.muscleMass, skeletalMuscleRate = b.skeletalMuscleRate,
            fatFreeMass = b.ffm, bodyWater = b.bodyWater, waterContentKg = b.waterContent,
            boneMass = b.boneMass, proteinProportion = b.proteinProportion, proteinMass = b.proteinMass,
            basalMetabolicRate = b.basalMetabolicRate
        )
    }

    private fun timeBeanEpoch(t: TimeData?): Long {
        // Years before 2000 count as unset and map to 0 rather than a bogus epoch.
        if (t == null || t.year < 2000) return 0L
        return try {
            Calendar.getInstance().apply {
                set(t.year, t.month - 1, t.day, t.hour, t.minute, t.second)
            }.timeInMillis / 1000
        } catch (e: Exception) { 0L }
    }

    private fun downsample(src: List<Int>, target: Int): List<Int> {
        // Lists at or under the target size, or a non-positive target, come back as given.
        if (src.size <= target || target <= 0) return src
        val step = src.size.toFloat() / target
        // With 2500 samples and target 1000 the step is 2.5, picking indices 0, 2, 5, 7, …;
        // coerceIn guards against float rounding past the end.
        return List(target) { src[(it * step).toInt().coerceIn(0, src.size - 1)] }
    }

    data class HealthSummary(
        var fiveMinRecords: Int = 0, var halfHourRecords: Int = 0, var spo2Records: Int = 0,
        var hrSamples: Int = 0,
        var latestHr: Int = 0, var minHr: Int = 0, var maxHr: Int = 0, var maxSteps: Int = 0,
        var latestSpo2: Int = 0, var latestHigh: Int = 0, var latestLow: Int = 0,
        var latestResp: Int = 0, var minResp: Int = 0, var maxResp: Int = 0,
        var sleepDays: Int = 0, var lastSleepMin: Int = 0, var lastDeepMin: Int = 0, var lastLightMin: Int = 0, var lastQuality: Int = 0
    ) {
        /**
         * Awake time is whatever total sleep leaves after deep and light, floored at 0: 420 − 120
         * − 250 = 50 min.
         */
        val lastAwakeMin get() = (lastSleepMin - lastDeepMin - lastLightMin).coerceAtLeast(0)
    }

    companion object {
        private const val TAG = "PSAIM-Reader"

        /**
         * Written from the read's callback thread and read from elsewhere; the map is replaced
         * whole, never changed in place.
         */
        @Volatile
        var lastReadCounters: Map<String, Int> = emptyMap()

        private fun now() = System.currentTimeMillis()

        // ---- readAllHealth's stages, run by its listeners (OriginDataReadListener → SleepReadListener → TemperatureReadListener → BloodCompReadListener)

        fun touch(lastChange: Ref.LongRef) {
            lastChange.element = now()
        }

        /** Counts each sample by type, then emits the read's samples. Empty reads neither count nor reach onSamples. */
        fun emit(newMetric: IntArray, onSamples: (List<HealthSample>) -> Unit, list: List<HealthSample>) {
            if (list.isEmpty()) return
            for (x in list) {
                when (x.type) {
                    SampleType.MET -> newMetric[0]++
                    SampleType.STRESS -> newMetric[1]++
                    SampleType.CARDIAC -> newMetric[2]++
                    SampleType.HRV -> newMetric[3]++
                    SampleType.GLUCOSE -> newMetric[4]++
                    SampleType.TEMP -> newMetric[5]++
                    SampleType.URIC_ACID, SampleType.CHOL_TOTAL, SampleType.CHOL_HDL,
                    SampleType.CHOL_LDL, SampleType.TRIGLYCERIDE -> newMetric[6]++
                    else -> {}
                }
            }
            onSamples(list)
        }

        fun readSleep(
            reader: WatchDataReader, watchDay: Int, summary: HealthSummary, deviceId: String, lastChange: Ref.LongRef,
            newMetric: IntArray, onSamples: (List<HealthSample>) -> Unit, onProgress: (Float) -> Unit, done: Ref.BooleanRef,
            oxyRaw: Ref.IntRef, respRaw: Ref.IntRef, cardiacRaw: Ref.IntRef, hrvStreamRaw: Ref.IntRef, onComplete: (HealthSummary) -> Unit
        ) {
            reader.onLog("[Read] sleep…")
            reader.mgr.readSleepData(reader.noopWrite, SleepReadListener(summary, deviceId, lastChange, newMetric, onSamples,
                reader, onProgress, watchDay, done, oxyRaw, respRaw, cardiacRaw, hrvStreamRaw, onComplete), watchDay)
        }

        /** Temperature; if it never completes, blood composition still starts after 8 s. */
        fun readTemp(
            reader: WatchDataReader, watchDay: Int, done: Ref.BooleanRef, summary: HealthSummary, newMetric: IntArray,
            oxyRaw: Ref.IntRef, respRaw: Ref.IntRef, cardiacRaw: Ref.IntRef, hrvStreamRaw: Ref.IntRef,
            onComplete: (HealthSummary) -> Unit, lastChange: Ref.LongRef, deviceId: String, onSamples: (List<HealthSample>) -> Unit
        ) {
            reader.onLog("[Read] temperature…")
            val proceeded = Ref.BooleanRef()
            reader.main.postDelayed(TemperatureReadFallback(done, reader, watchDay, proceeded, summary, newMetric,
                oxyRaw, respRaw, cardiacRaw, hrvStreamRaw, onSamples, lastChange, deviceId, onComplete), 8_000)
            reader.mgr.readTemptureDataBySetting(reader.noopWrite, TemperatureReadListener(lastChange, deviceId, newMetric,
                onSamples, reader, proceeded, watchDay, done, summary, oxyRaw, respRaw, cardiacRaw, hrvStreamRaw, onComplete),
                ReadOriginSetting(0, 1, false, watchDay))
        }

        /** The 8 s fallback of the temperature read. */
        fun temperatureFallback(
            done: Ref.BooleanRef, reader: WatchDataReader, watchDay: Int, proceeded: Ref.BooleanRef, summary: HealthSummary,
            newMetric: IntArray, oxyRaw: Ref.IntRef, respRaw: Ref.IntRef, cardiacRaw: Ref.IntRef, hrvStreamRaw: Ref.IntRef,
            onSamples: (List<HealthSample>) -> Unit, lastChange: Ref.LongRef, deviceId: String, onComplete: (HealthSummary) -> Unit
        ) {
            if (done.element) return
            proceedFromTemp(proceeded, reader, watchDay, done, summary, newMetric, oxyRaw, respRaw, cardiacRaw,
                hrvStreamRaw, onComplete, lastChange, deviceId, onSamples)
        }

        /** Leaves the temperature read once (its completion or the fallback), on to blood composition. */
        fun proceedFromTemp(
            proceeded: Ref.BooleanRef, reader: WatchDataReader, watchDay: Int, done: Ref.BooleanRef, summary: HealthSummary,
            newMetric: IntArray, oxyRaw: Ref.IntRef, respRaw: Ref.IntRef, cardiacRaw: Ref.IntRef, hrvStreamRaw: Ref.IntRef,
            onComplete: (HealthSummary) -> Unit, lastChange: Ref.LongRef, deviceId: String, onSamples: (List<HealthSample>) -> Unit
        ) {
            if (proceeded.element) return
            proceeded.element = true
            reader.onLog("[Read] blood composition (manual)…")
            val bloodProceeded = Ref.BooleanRef()
            reader.main.postDelayed({
                proceedFromBloodComp(bloodProceeded, done, summary, newMetric, oxyRaw, respRaw, cardiacRaw, hrvStreamRaw, reader, onComplete)
            }, 8_000)
            val types = arrayListOf(DeviceManualDataType.BLOOD_COMPOSITION)
            // Epoch seconds: with watchDay = 3 this starts 259,200 s before now.
            val start = now() / 1000 - watchDay.toLong() * 86400
            reader.mgr.readDeviceManualData(reader.noopWrite, start, types, types, BloodCompReadListener(lastChange,
                deviceId, newMetric, onSamples, reader, bloodProceeded, done, summary, oxyRaw, respRaw, cardiacRaw, hrvStreamRaw, onComplete))
        }

        /** Leaves the blood-composition read once (completion, failure or its 8 s fallback): the read is complete. */
        fun proceedFromBloodComp(
            proceeded: Ref.BooleanRef, done: Ref.BooleanRef, summary: HealthSummary, newMetric: IntArray, oxyRaw: Ref.IntRef,
            respRaw: Ref.IntRef, cardiacRaw: Ref.IntRef, hrvStreamRaw: Ref.IntRef, reader: WatchDataReader, onComplete: (HealthSummary) -> Unit
        ) {
            if (proceeded.element) return
            proceeded.element = true
            readAllHealthFinish(done, summary, newMetric, oxyRaw, respRaw, cardiacRaw, hrvStreamRaw, reader, onComplete, "complete")
        }
    }

}

/** Ends a readAllHealth once: logs the counts, keeps them for diagnostics and posts [onComplete]. */
internal fun readAllHealthFinish(
    done: Ref.BooleanRef, s: WatchDataReader.HealthSummary, newMetric: IntArray, oxyRaw: Ref.IntRef, respRaw: Ref.IntRef,
    cardiacRaw: Ref.IntRef, hrvStreamRaw: Ref.IntRef, reader: WatchDataReader, onComplete: (WatchDataReader.HealthSummary) -> Unit, reason: String
) {
    if (done.element) return
    done.element = true
    Log.i("PSAIM-Reader", "finish($reason): 5min=${s.fiveMinRecords} 30min=${s.halfHourRecords} spo2=${s.spo2Records} " +
        "hrSamples=${s.hrSamples} hr=${s.minHr}-${s.maxHr} spo2Latest=${s.latestSpo2} " +
        "bp=${s.latestHigh}/${s.latestLow} resp=${s.minResp}-${s.maxResp} " +
        "steps=${s.maxSteps} sleepDays=${s.sleepDays}")
    // Keep the last read's counts for diagnostics.
    WatchDataReader.lastReadCounters = mapOf(
        "oxyRaw" to oxyRaw.element, "respRaw" to respRaw.element, "cardiacRaw" to cardiacRaw.element, "hrvStreamRaw" to hrvStreamRaw.element,
        "met" to newMetric[0], "stress" to newMetric[1], "cardiac" to newMetric[2],
        "hrv" to newMetric[3], "glucose" to newMetric[4], "temp" to newMetric[5], "blood" to newMetric[6]
    )
    reader.onLog("[Read] done ($reason): ${s.fiveMinRecords}×5min, ${s.spo2Records}×SpO₂, ${s.sleepDays} sleep day(s)")
    reader.main.post { onComplete(s) }
}

/** Delivers the last one-step reading once. */
internal fun readLastOneStepFinishOnce(done: Ref.BooleanRef, reader: WatchDataReader, onResult: (OneStepResult?) -> Unit, result: OneStepResult?) {
    if (done.element) return
    done.element = true
    reader.main.post { onResult(result) }
}

/** Delivers the last body composition once. */
internal fun readLastBodyCompFinishOnce(done: Ref.BooleanRef, reader: WatchDataReader, onResult: (BodyCompResult?) -> Unit, result: BodyCompResult?) {
    if (done.element) return
    done.element = true
    reader.main.post { onResult(result) }
}
