package com.example.hbanddiagnostic.store

import com.evmero.protocol.model.datas.BloodComponentManualData
import com.evmero.protocol.model.datas.HRVOriginData
import com.evmero.protocol.model.datas.OriginData3
import com.evmero.protocol.model.datas.SleepData
import com.evmero.protocol.model.datas.Spo2hOriginData
import com.evmero.protocol.model.datas.TemptureData
import com.evmero.protocol.model.datas.TimeData
import java.util.Calendar
import kotlin.math.sqrt

/**
 * Maps raw band model objects into [HealthSample] records. Stateless: every
 * `fromX` returns a freshly built list and touches no storage or BLE state.
 * The caller supplies the capture time via [now].
 */
object SampleMapper {

    private const val MINUTE_MS = 60_000L

    /**
     * `OriginData3`. Fans out to heart-rate, respiration, steps, BP, MET, stress
     * and glucose samples.
     */
    fun fromOrigin(records: List<OriginData3>, deviceId: String, now: Long): List<HealthSample> {
        val out = ArrayList<HealthSample>(records.size * 4)
        for (r in records) {
            // A record with no usable time is skipped together with all its values.
            val (startTs, tz) = instant(r.getmTime()) ?: continue

            // Heart rate: one sample per PPG minute slot, only 1..250.
            r.ppgs?.forEachIndexed { i, hr ->
                if (hr in 1..250) {
                    // Slot i starts i minutes after the record; i = 3 gives startTs + 180_000.
                    val ts = startTs + i * MINUTE_MS
                    out += sample(SampleType.HEART_RATE, ts, ts, tz, hr.toDouble(), null, deviceId, now)
                }
            }

            // Respiration: same minute slots, only 1..70.
            r.resRates?.forEachIndexed { i, br ->
                if (br in 1..70) {
                    val ts = startTs + i * MINUTE_MS
                    out += sample(SampleType.RESPIRATION, ts, ts, tz, br.toDouble(), null, deviceId, now)
                }
            }

            // Step delta for this 5-minute block, ">0".
            if (r.stepValue > 0) {
                // The step sample spans the 5-minute block, ending at startTs + 300_000.
                out += sample(
                    SampleType.STEPS, startTs, startTs + 5 * MINUTE_MS, tz,
                    r.stepValue.toDouble(), null, deviceId, now
                )
            }

            // Blood pressure: only when both high and low values are > 0.
            if (r.highValue > 0 && r.lowValue > 0) {
                // Systolic goes in value, diastolic in value2.
                out += sample(
                    SampleType.BLOOD_PRESSURE, startTs, startTs, tz,
                    r.highValue.toDouble(), r.lowValue.toDouble(), deviceId, now
                )
            }

            // MET (metabolic equivalent), ">0".
            if (r.met > 0f) {
                out += sample(
                    SampleType.MET, startTs, startTs + 5 * MINUTE_MS, tz,
                    r.met.toDouble(), null, deviceId, now
                )
            }

            // Pressure -> "stress", ">0".
            if (r.pressure > 0) {
                out += sample(SampleType.STRESS, startTs, startTs, tz, r.pressure.toDouble(), null, deviceId, now)
            }

            // Blood glucose, ">0".
            if (r.bloodGlucose > 0f) {
                out += sample(SampleType.GLUCOSE, startTs, startTs, tz, r.bloodGlucose.toDouble(), null, deviceId, now)
            }
        }
        return out
    }

    /** `Spo2hOriginData`. SpO2, cardiac load and HRV. */
    fun fromSpo2(records: List<Spo2hOriginData>, deviceId: String, now: Long): List<HealthSample> {
        val out = ArrayList<HealthSample>(records.size)
        for (r in records) {
            val (ts, tz) = instant(r.getmTime()) ?: continue
            // Readings of 0 or above 100 are dropped.
            if (r.oxygenValue in 1..100) {
                out += sample(SampleType.SPO2, ts, ts, tz, r.oxygenValue.toDouble(), null, deviceId, now)
            }
            if (r.cardiacLoad > 0) {
                out += sample(SampleType.CARDIAC, ts, ts, tz, r.cardiacLoad.toDouble(), null, deviceId, now)
            }
            if (r.gethRVariation() > 0) {
                // Keyed apart from fromHrvOrigin's sample of the same instant, so neither overwrites
                // the other.
                out += sample(SampleType.HRV, ts, ts, tz, r.gethRVariation().toDouble(), null, deviceId, now)
                    .copy(clientUuid = HealthSample.keyFor("$deviceId|spo2", SampleType.HRV, ts))
            }
        }
        return out
    }

    /**
     * `HRVOriginData`. HRV value with the RMSSD of its RR intervals,
     * gated on `hrvValue>0 && tempOne>0`.
     */
    fun fromHrvOrigin(records: List<HRVOriginData>, deviceId: String, now: Long): List<HealthSample> {
        val out = ArrayList<HealthSample>(records.size)
        for (r in records) {
            if (r.hrvValue <= 0 || r.tempOne <= 0) continue
            val (ts, tz) = instant(r.getmTime()) ?: continue
            // Positive raw RR values, scaled by 10 to milliseconds.
            val rr = (r.rrValue ?: IntArray(0)).asSequence().filter { it > 0 }.map { it * 10.0 }.toList()
            // value2 is null when fewer than two positive RR values remain.
            out += sample(SampleType.HRV, ts, ts, tz, r.hrvValue.toDouble(), rmssd(rr), deviceId, now)
        }
        return out
    }

    /** RMSSD = sqrt(sum((rr[i]-rr[i-1])^2)/(n-1)) in ms; null for fewer than 2 intervals. */
    fun rmssd(rrMs: List<Double>): Double? {
        if (rrMs.size < 2) return null
        var sq = 0.0
        for (i in 1 until rrMs.size) {
            val d = rrMs[i] - rrMs[i - 1]
            sq += d * d
        }
        // Example: 800, 850 and 830 ms give (2500 + 400) / 2 = 1450, whose root is about 38.1.
        return sqrt(sq / (rrMs.size - 1))
    }

    /** `SleepData` summary record; gated on `allSleepTime>0`. */
    fun fromSleep(sleep: SleepData?, deviceId: String, now: Long): HealthSample? {
        if (sleep == null) return null
        val totalMin = sleep.allSleepTime
        if (totalMin <= 0) return null
        val start = instant(sleep.sleepDown) ?: instant(sleep.sleepUp) ?: return null
        // With no readable sleepUp, end is start plus the total; 420 minutes gives start +
        // 25_200_000 ms. If only sleepUp parses, start and end coincide.
        val end = instant(sleep.sleepUp)?.first ?: (start.first + totalMin * MINUTE_MS)
        return sample(
            SampleType.SLEEP, start.first, end, start.second,
            totalMin.toDouble(), sleep.deepSleepTime.toDouble(), deviceId, now
        )
    }

    /** `TemptureData`. Gated on temp in `(0,50)`. */
    fun fromTemperature(records: List<TemptureData>, deviceId: String, now: Long): List<HealthSample> {
        val out = ArrayList<HealthSample>(records.size)
        for (r in records) {
            // This is checked before the time is parsed. 0 and 50 themselves are rejected.
            if (r.tempture <= 0f || r.tempture >= 50f) continue
            val (ts, tz) = instant(r.getmTime()) ?: continue
            out += sample(
                SampleType.TEMP, ts, ts, tz, r.tempture.toDouble(),
                if (r.baseTempture > 0f) r.baseTempture.toDouble() else null, deviceId, now
            )
        }
        return out
    }

    /** `BloodComponentManualData`. Each positive analyte becomes a [Source.MANUAL] sample. */
    fun fromBloodComponent(records: List<BloodComponentManualData>, deviceId: String, now: Long): List<HealthSample> {
        val out = ArrayList<HealthSample>(records.size * 5)
        for (r in records) {
            val sec = r.timeStamp
            if (sec <= 0) continue
            // timeStamp holds seconds. Widening to Long before multiplying by 1000 keeps the
            // product in Long range.
            val startTs = sec.toLong() * 1000
            // The record carries no zone, so the default zone's offset at that instant is used.
            val tz = tzFor(startTs)
            fun add(type: SampleType, v: Float) {
                if (v > 0f) out += sample(type, startTs, startTs, tz, v.toDouble(), null, deviceId, now, Source.MANUAL)
            }
            add(SampleType.URIC_ACID, r.uricAcid)
            add(SampleType.CHOL_TOTAL, r.gettCHO())
            add(SampleType.TRIGLYCERIDE, r.gettAG())
            add(SampleType.CHOL_HDL, r.gethDL())
            add(SampleType.CHOL_LDL, r.getlDL())
        }
        return out
    }

    // --- helpers ---

    private fun sample(
        type: SampleType, startTs: Long, endTs: Long, tz: Int,
        value: Double, value2: Double?, deviceId: String, now: Long,
        source: Source = Source.BAND
    ): HealthSample = HealthSample(
        clientUuid = HealthSample.keyFor(deviceId, type, startTs),
        type = type,
        startTs = startTs,
        endTs = endTs,
        tzOffsetMin = tz,
        value = value,
        value2 = value2,
        unit = type.unit,
        source = source,
        deviceId = deviceId,
        contentHash = HealthSample.hashOf(value, value2, endTs),
        syncState = SyncState.PENDING,
        updatedAt = now
    )

    /** Zone plus DST offset, in minutes, at absolute [epochMs]. */
    private fun tzFor(epochMs: Long): Int {
        val cal = Calendar.getInstance()
        cal.timeInMillis = epochMs
        return (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 60_000
    }

    /**
     * Device-local (year, month, day, hour, minute, second) -> (instant ms, tzOffsetMin).
     * Returns null when [t] is null or its year lies outside 2000..2100; month and
     * day are clamped into their calendar ranges.
     */
    private fun instant(t: TimeData?): Pair<Long, Int>? {
        if (t == null) return null
        // Normalize a raw 2-digit year.
        val y = if (t.year in 0..99) t.year + 2000 else t.year
        if (y !in 2000..2100) return null
        val cal = Calendar.getInstance()
        // clear() zeroes every field, milliseconds included, so the same TimeData always gives the
        // same instant and the same sample key.
        cal.clear()
        // Month 0 or 13 clamps to January or December. Day 31 in a 30-day month rolls into the
        // next month because the Calendar is lenient.
        cal.set(
            y,
            (t.month - 1).coerceIn(0, 11),
            t.day.coerceIn(1, 31),
            t.hour,
            t.minute,
            t.second
        )
        // The offset is read at the record's own date, so the DST rule in force then applies
        // rather than the one in force now.
        val tz = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 60_000
        return cal.timeInMillis to tz
    }
}
