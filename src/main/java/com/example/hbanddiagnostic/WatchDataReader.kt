package com.example.hbanddiagnostic

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.example.hbanddiagnostic.store.HealthSample
import com.example.hbanddiagnostic.store.SampleType
import com.inuker.bluetooth.library.connect.response.BleWriteResponse
import com.evmero.protocol.VPOperateManager
import com.evmero.protocol.listener.base.IBleWriteResponse
import com.evmero.protocol.listener.data.IBodyComponentReadDataListener
import com.evmero.protocol.listener.data.IBodyComponentReadIdListener
import com.evmero.protocol.listener.data.IDeviceManualDetectDataListener
import com.evmero.protocol.listener.data.IECGReadDataListener
import com.evmero.protocol.listener.data.IOriginProgressListener
import com.evmero.protocol.listener.data.ISleepDataListener
import com.evmero.protocol.listener.data.ITemptureDataListener
import com.evmero.protocol.model.datas.BodyComponent
import com.evmero.protocol.model.datas.EcgDetectResult
import com.evmero.protocol.model.datas.EcgDiagnosis
import com.evmero.protocol.model.datas.ManualDetectData
import com.evmero.protocol.model.datas.ManualDetectDataNoList
import com.evmero.protocol.model.datas.MiniCheckupManualData
import com.evmero.protocol.model.datas.OriginData
import com.evmero.protocol.model.datas.OriginHRVData
import com.evmero.protocol.model.datas.OriginHalfHourData
import com.evmero.protocol.model.datas.SleepData
import com.evmero.protocol.model.datas.TemptureDetectData
import com.evmero.protocol.model.datas.TimeData
import com.evmero.protocol.model.enums.DeviceManualDataType
import com.evmero.protocol.model.enums.EEcgDataType
import com.evmero.protocol.model.settings.ReadOriginSetting
import java.util.Calendar

/**
 * One-shot health data reads and live measurements through the EvmeRo SDK.
 * All results are delivered on the main thread via callbacks. Methods that can take a
 * while report progress through `onLog` so a UI can show it.
 */
class WatchDataReader(context: Context, private val onLog: (String) -> Unit = {}) {

    // The application context is held so the SDK singleton does not keep an Activity alive.
    private val mgr: VPOperateManager = VPOperateManager.getMangerInstance(context.applicationContext)
    private val noopWrite = IBleWriteResponse { }
    // All result callbacks and every timeout are posted here, so user callbacks run on the main
    // thread even when the SDK calls back on another.
    private val main = Handler(Looper.getMainLooper())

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
        var finished = false
        var lastTouch = System.currentTimeMillis()

        // Per-type arrival counts for the completion log.
        val kindCount = IntArray(7)
        var oxyN = 0; var respN = 0; var cardiacN = 0; var hrvStreamN = 0

        fun finish(reason: String) {
            if (finished) return
            finished = true
            Log.i(TAG, "finish($reason): 5min=${s.fiveMinRecords} 30min=${s.halfHourRecords} spo2=${s.spo2Records} " +
                "hrSamples=${s.hrSamples} hr=${s.minHr}-${s.maxHr} spo2Latest=${s.latestSpo2} " +
                "bp=${s.latestHigh}/${s.latestLow} resp=${s.minResp}-${s.maxResp} " +
                "steps=${s.maxSteps} sleepDays=${s.sleepDays}")
            Log.i(TAG, "new-metrics: met=${kindCount[0]} stress=${kindCount[1]} cardiac=${kindCount[2]} " +
                "hrv=${kindCount[3]} glucose=${kindCount[4]} temp=${kindCount[5]} blood=${kindCount[6]} " +
                "oxyRaw=$oxyN resp+=$respN cardiac+=$cardiacN hrvStream+=$hrvStreamN")
            // Keep the last read's counts for diagnostics.
            lastReadCounters = mapOf(
                "oxyRaw" to oxyN, "respRaw" to respN, "cardiacRaw" to cardiacN, "hrvStreamRaw" to hrvStreamN,
                "met" to kindCount[0], "stress" to kindCount[1], "cardiac" to kindCount[2],
                "hrv" to kindCount[3], "glucose" to kindCount[4], "temp" to kindCount[5], "blood" to kindCount[6]
            )
            onLog("[Read] done ($reason): ${s.fiveMinRecords}×5min, ${s.spo2Records}×SpO₂, ${s.sleepDays} sleep day(s)")
            main.post { onComplete(s) }
        }
        fun touch() { lastTouch = System.currentTimeMillis() }
        // Per-read sink: counts each sample by type, then emits the read's samples.
        fun emit(list: List<HealthSample>) {
            // Empty reads neither count nor reach onSamples.
            if (list.isEmpty()) return
            for (x in list) {
                when (x.type) {
                    SampleType.MET -> kindCount[0]++
                    SampleType.STRESS -> kindCount[1]++
                    SampleType.CARDIAC -> kindCount[2]++
                    SampleType.HRV -> kindCount[3]++
                    SampleType.GLUCOSE -> kindCount[4]++
                    SampleType.TEMP -> kindCount[5]++
                    SampleType.URIC_ACID, SampleType.CHOL_TOTAL, SampleType.CHOL_HDL,
                    SampleType.CHOL_LDL, SampleType.TRIGLYCERIDE -> kindCount[6]++
                    else -> {}
                }
            }
            onSamples(list)
        }

        fun readBloodComp() {
            onLog("[Read] blood composition (manual)…")
            var step = false
            // Same one-shot guard as in readTemp: a late Finish or Fail after the 8 s fallback
            // must not call finish twice.
            fun next() { if (!step) { step = true; finish("complete") } }
            main.postDelayed({ next() }, 8_000)
            try {
                val types = arrayListOf(DeviceManualDataType.BLOOD_COMPOSITION)
                // Epoch seconds: with d = 3 this starts 259,200 s before now.
                val start = System.currentTimeMillis() / 1000 - d.toLong() * 86400
                mgr.readDeviceManualData(noopWrite, start, types, types, object : IDeviceManualDetectDataListener {
                    override fun readManualDeviceDetectTimeList(time: IntArray?, p: Int) {}
                    override fun readManualDeviceDetectDataNoList(d: List<ManualDetectDataNoList>?) {}
                    override fun readManualDeviceDetectDataList(dataType: DeviceManualDataType?, list: List<ManualDetectData>?) {
                        if (!list.isNullOrEmpty()) { touch(); emit(mapBloodComp(list, s, mac)) }
                    }
                    override fun readManualDeviceDetectDataFinish() { next() }
                    override fun readManualDeviceDetectDataFail(reason: String?) {
                        Log.w(TAG, "blood-comp read failed: $reason"); next()
                    }
                })
            } catch (e: Exception) { Log.w(TAG, "blood-comp read failed: ${e.message}"); next() }
        }

        fun readTemp() {
            onLog("[Read] temperature…")
            var step = false
            // The flag lets whichever comes first, the reader callback or the 8 s fallback,
            // advance the chain; the other becomes a no-op. Without it blood composition could
            // start twice.
            fun next() { if (!step) { step = true; readBloodComp() } }
            main.postDelayed({ next() }, 8_000)
            try {
                mgr.readTemptureDataBySetting(noopWrite, object : ITemptureDataListener {
                    override fun readDataOriginFinish(list: MutableList<TemptureDetectData>?) {
                        if (!list.isNullOrEmpty()) { touch(); emit(mapTemp(list, s, d, mac)) }
                        next()
                    }
                }, ReadOriginSetting(0, 1, false, d))
            } catch (e: Exception) { Log.w(TAG, "temp read failed: ${e.message}"); next() }
        }

        fun readSleep() {
            onLog("[Read] sleep…")
            mgr.readSleepData(noopWrite, object : ISleepDataListener {
                override fun onSleepDataChange(day: String?, sleep: SleepData?) {
                    touch()
                    // touch() runs even for a null day so the watchdog sees the read as alive.
                    if (sleep == null) return
                    s.sleepDays++
                    s.lastSleepMin = sleep.allSleepTime
                    s.lastDeepMin = sleep.deepSleepTime
                    s.lastLightMin = sleep.lowSleepTime
                    s.lastQuality = sleep.sleepQulity
                    emit(mapSleep(sleep, mac, d))
                }
                // Sleep progress is passed through as given, unlike the -1 sent for origin
                // batches.
                override fun onSleepProgress(p: Float) { touch(); onProgress(p) }
                override fun onSleepProgressDetail(day: String?, p: Int) {}
                override fun onReadSleepComplete() { touch(); readTemp() }
            }, d)
        }

        // Watchdog: finishes once the read goes idle (5 s with data, 30 s without).
        val wd = object : Runnable {
            override fun run() {
                if (finished) return
                val idle = System.currentTimeMillis() - lastTouch
                // Only origin and summary counters count as data; sleep, temperature and blood
                // results alone leave the 30 s idle limit in force.
                val haveData = s.fiveMinRecords + s.halfHourRecords + s.hrSamples + s.spo2Records > 0
                when {
                    (idle > 5_000 && haveData) || idle > 30_000 -> {
                        finish("watchdog")
                    }
                    else -> main.postDelayed(this, 5_000)
                }
            }
        }
        // The watchdog reposts itself every 5 s until finished, so an idle read ends between 5 and
        // 10 s after the last touch when data exists, or 30 to 35 s after it when none does.
        main.postDelayed(wd, 5_000)

        mgr.readOriginData(noopWrite, object : IOriginProgressListener {
            override fun onOriginFiveMinuteDataChange(list: MutableList<OriginData>?) {
                // onProgress gets -1 for each arriving batch, not a fetch fraction.
                if (!list.isNullOrEmpty()) { touch(); s.fiveMinRecords += list.size; list.forEach { oxyN += it.oxygenList.size }; emit(mapOrigin5(list, s, mac)); onProgress(-1f) }
            }
            override fun onOriginHalfHourDataChange(list: MutableList<OriginHalfHourData>?) {
                if (!list.isNullOrEmpty()) { touch(); s.halfHourRecords += list.size; list.forEach { respN += it.respiratoryRateList.size; cardiacN += it.cardiacLoadList.size }; emit(mapOriginHalf(list, s, mac)); onProgress(-1f) }
            }
            // The stages run as a chain: origin data finishing starts sleep, sleep completion
            // starts temperature, temperature hands off to blood composition, and that ends with
            // finish("complete"). The watchdog can end the read earlier; finish runs only once, so
            // later stages still run but onComplete is not called again.
            override fun onOriginFetchFinished(boolean: Boolean) { touch(); readSleep() }
            override fun onOriginFetchProgress(progress: Float) {
                if (finished) return
                // A fetch stuck at zero progress does not reset the idle clock, so the watchdog
                // can still end it.
                if (progress > 0) touch()
                onProgress(progress)
            }
            override fun onOriginHRVOriginDataChange(list: MutableList<OriginHRVData>?) {
                if (!list.isNullOrEmpty()) { touch(); list.forEach { hrvStreamN += it.hrvValue.size } }
            }
        }, d)
    }

    // ---- One-step single check ----------------

    /**
     * Read the most recent one-step (single-check) measurement the watch stored, via a
     * device-manual read with DeviceManualDataType.MINI_CHECKUP over the last 30 days.
     * onResult(null) if nothing is stored or on timeout.
     */
    fun readLastOneStep(onResult: (OneStepResult?) -> Unit) {
        var done = false
        fun finish(r: OneStepResult?) { if (done) return; done = true; main.post { onResult(r) } }
        main.postDelayed({ finish(null) }, 15_000)
        try {
            val types = arrayListOf(DeviceManualDataType.MINI_CHECKUP)
            // 30 × 86400 = 2,592,000 seconds back from now, in epoch seconds.
            val since = System.currentTimeMillis() / 1000 - 30 * 86400L
            mgr.readDeviceManualData(noopWrite, since, types, types, object : IDeviceManualDetectDataListener {
                override fun readManualDeviceDetectTimeList(time: IntArray?, p: Int) {}
                override fun readManualDeviceDetectDataNoList(d: List<ManualDetectDataNoList>?) {}
                override fun readManualDeviceDetectDataList(dataType: DeviceManualDataType?,
                                                            list: List<ManualDetectData>?) {
                    // An empty or null list returns without finishing, so the Finish callback or
                    // the 15 s timeout delivers null. The last entry of the list is taken as the
                    // newest.
                    val last = list?.lastOrNull()?.miniCheckupData ?: return
                    finish(toOneStep(last))
                }
                override fun readManualDeviceDetectDataFinish() { finish(null) }
                override fun readManualDeviceDetectDataFail(reason: String?) {
                    Log.w(TAG, "one-step read failed: $reason"); finish(null)
                }
            })
        } catch (e: Exception) {
            Log.w(TAG, "one-step read failed: ${e.message}"); finish(null)
        }
    }

    private fun toOneStep(m: MiniCheckupManualData) = OneStepResult(
        tsSec = m.timeStamp, heartRate = m.heart, spo2 = m.oxygen,
        systolic = m.highValue, diastolic = m.lowValue,
        tempInt = m.temperature, tempFrac = m.baseTemperature,
        stress = m.pressure, mentalFatigue = m.emotion, physicalFatigue = m.fatigue,
        glucose = m.bloodGlucose, hrv = m.hrv, cardiacRisk = m.bloodGlucoseRisk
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
                noopWrite as BleWriteResponse,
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
    private fun timeBeanKey(t: TimeData?): Long =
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
        var done = false
        fun finish(r: BodyCompResult?) { if (done) return; done = true; main.post { onResult(r) } }
        main.postDelayed({ finish(null) }, 20_000)
        try {
            mgr.readBodyComponentId(noopWrite as BleWriteResponse,
                object : IBodyComponentReadIdListener {
                    override fun readIdFinish(ids: ArrayList<Int>) {
                        // An empty id list ends at once with null instead of waiting out the 20 s
                        // timeout.
                        if (ids.isEmpty()) { finish(null); return }
                        mgr.readBodyComponentData(noopWrite as BleWriteResponse,
                            object : IBodyComponentReadDataListener {
                                // Pick the newest entry with a positive scaleId.
                                override fun readDataFinish(datas: ArrayList<BodyComponent>?) =
                                    finish(datas?.filter { it.scaleId > 0 }?.maxByOrNull { timeBeanKey(it.timeBean) }?.let { toBodyComp(it) })
                                // A failed data read sends nothing, so the 20 s timeout delivers
                                // null.
                                override fun readDataFail() {}
                            })
                    }
                })
        } catch (e: Exception) { Log.w(TAG, "body-comp read failed: ${e.message}"); finish(null) }
    }

    /** BMI arrives scaled (×10) on some firmware — normalise so a real 22.5 isn't
     *  stored as 225. */
    private fun toBodyComp(b: BodyComponent): BodyCompResult {
        val bmi = b.bmi
        return BodyCompResult(
            tsSec = timeBeanEpoch(b.timeBean), weightKg = if (bmi > 80f) bmi / 10f else bmi,
            bodyFat = b.bodyFatRate, bodyFatKg = b.fatRate, subcutaneousFat = b.subcutaneousFat,
            muscle = b.muscleRate, muscleKg = b.muscleMass, skeletalMuscle = b.skeletalMuscleRate,
            fatFreeBodyKg = b.ffm, bodyWater = b.bodyWater, water = b.waterContent,
            boneKg = b.boneMass, protein = b.proteinProportion, proteinKg = b.proteinMass,
            bmr = b.basalMetabolicRate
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
    }

}
