/*
 * Turns a three-metric payload into a QH15HealthData record and writes it to the watch through the
 * shared VPOperateManager, clamping numbers to 0–255 on the way. The outcome of a send arrives
 * through healthListener, which calls finish. Both finish and an 8-second timeout check
 * pendingResult, and whichever runs first delivers the result on the main thread and clears it. A
 * successful send can chain a compliance event when nutrition or goal reaches 100. Separate
 * methods enable message categories and push text notifications; each of these reports only the
 * write status code.
 */
package com.example.hbanddiagnostic

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.evmero.protocol.VPOperateManager
import com.evmero.protocol.listener.base.IBleWriteResponse
import com.evmero.protocol.listener.data.IQH15HealthDataOptListener
import com.evmero.protocol.listener.data.ISocialMsgDataListener
import com.evmero.protocol.model.datas.FunctionSocailMsgData
import com.evmero.protocol.model.datas.QH15HealthData
import com.evmero.protocol.model.enums.EFunctionStatus
import com.evmero.protocol.model.enums.EQH15ComplianceType
import com.evmero.protocol.model.enums.ESocailMsg
import com.evmero.protocol.model.enums.HealthStatus
import com.evmero.protocol.model.settings.ContentSocailSetting
import kotlin.math.abs

/**
 * Sends 3 daily metrics to the EvmeRo bracelet as QH15HealthData.
 *
 * Covered fields (QH15HealthData):
 *   biosAge, heartAge, fitnessAge         — main scores (clamped to 0–255)
 *   biosAgeStatus / heartAgeStatus / fitnessAgeStatus   — trend direction value
 *   biosAgeChange / heartAgeChange / fitnessAgeChange   — magnitude (|1-month delta|)
 *   biosAgeLastMonth  (+Status, +Change)
 *   biosAgeLastYear   (+Status, +Change)
 *   heartAgeLastMonth, heartAgeLastYear, fitnessAgeLastMonth, fitnessAgeLastYear
 *   dementiaRisk, cardiovascularRisk, diabetesRisk  — category scores
 *   *Status / *Change — per category
 *   memoryLossRisk, fallInjuryRisk, loseIndependentRisk      (dementia symptoms)
 *   heartAttackRisk, strokeRisk, heartFailureRisk             (cardiac symptoms)
 *   kidneyDiseaseRisk, nerveDamageRisk, visionLossRisk        (diabetes symptoms)
 *   *Status / *Change — per symptom
 *   biosAge90Days, heartAge90Days, fitnessAge90Days      — int[90] daily history
 *   timestamp
 */
class CustomMetricSender(
    context: Context,
    private val onLog: (String) -> Unit = {}
) {
    // Obtained with the application context; every watch write in this class goes through this one
    // instance.
    private val mgr: VPOperateManager = VPOperateManager.getMangerInstance(context.applicationContext)
    // Runs the 8-second timeouts and delivers the onResult callbacks on the main looper, so
    // callers can touch UI from them.
    private val main = Handler(Looper.getMainLooper())

    // Result callback of the most recent send, or null when nothing awaits an answer. A new send
    // overwrites it. Because finish clears it and the timeout compares identity, each stored
    // callback fires at most once.
    private var pendingResult: ((Boolean) -> Unit)? = null

    // Logs the raw write status, with 0 meaning ok, but never completes a send; acceptance is
    // reported by healthListener instead.
    private val writeResponse = IBleWriteResponse { code ->
        onLog("[BLE Write] status=$code ${if (code == 0) "ok" else "FAIL"}")
    }

    // Passed to both setQH15HealthData and setQH15ComplianceEvent. Its success and failure
    // callbacks complete whatever callback is pending at that moment, and do nothing when none is
    // pending.
    private val healthListener = object : IQH15HealthDataOptListener {
        override fun onStepReport(timestamp: Long, step: Int, id: Int) {
            onLog("[QH15] steps=$step (ts=$timestamp)")
        }
        override fun onLastHealthDataTimestampRead(timestamp: Long) {
            onLog("[QH15] last health-data timestamp: $timestamp")
        }
        override fun onDataSettingSuccess() {
            onLog("[QH15] ✓ health data accepted by watch")
            finish(true)
        }
        override fun onDataSettingFailed() {
            onLog("[QH15] ✗ health data rejected")
            finish(false)
        }
    }

    // Takes and clears the pending callback before posting it, so a late second answer or the
    // timeout finds null and returns. The callback itself runs on the main thread.
    private fun finish(ok: Boolean) {
        val cb = pendingResult ?: return
        pendingResult = null
        main.post { cb(ok) }
    }

    // ── Public API ────────────────────────────────────────────────────────────

    fun send(
        payload: CustomMetricPayload,
        nutrition: Int? = null,
        goal: Int? = null,
        onResult: ((Boolean) -> Unit)? = null
    ) {
        logPayloadSummary(payload)
        // The record is built before the new callback is registered, so an exception here leaves
        // any earlier pending send untouched.
        val data = buildHealthData(payload)
        // Nutrition and goal are optional; when given, they are clamped to 0–255 and set on top of
        // the built record.
        if (nutrition != null) data.nutritionStatus = u8(nutrition)
        if (goal != null) data.goalStatus = u8(goal)

        onLog("[QH15] Pushing health data to watch…")
        // Wraps the caller's callback so that a compliance event is attempted only after the watch
        // accepts the data; then onResult receives the outcome.
        val pending: (Boolean) -> Unit = { ok ->
            if (ok) maybeSendCompliance(nutrition, goal)
            onResult?.invoke(ok)
        }
        // Registered before the write is issued, so even a fast listener answer finds it.
        pendingResult = pending
        // Timeout after 8 s. If the listener already answered, or a later send replaced this
        // callback, pendingResult no longer holds it and this does nothing.
        main.postDelayed({
            if (pendingResult === pending) {
                onLog("[QH15] ✗ no response (watch connected?)")
                finish(false)
            }
        }, 8_000)

        // The result comes back through healthListener or, if the watch stays silent, through the
        // timeout above.
        mgr.setQH15HealthData(data, writeResponse, healthListener)
    }

    /**
     * Fire a matching QH15ComplianceEvent when nutrition and/or goal reach 100.
     */
    private fun maybeSendCompliance(nutrition: Int?, goal: Int?) {
        // Missing values count as 0, so a null never triggers an event.
        val n = nutrition ?: 0
        val g = goal ?: 0
        // Order matters. Both at 100 or more gives ALL_GOALS_ACHIEVED. Nutrition 120 with goal 50
        // skips the first two arms and gives NUTRITION_GOAL. Both below 100 returns with no event.
        val event = when {
            n >= 100 && g >= 100 -> EQH15ComplianceType.ALL_GOALS_ACHIEVED
            g >= 100             -> EQH15ComplianceType.STEPS_GOAL
            n >= 100             -> EQH15ComplianceType.NUTRITION_GOAL
            else                 -> return
        }
        sendComplianceEvent(event)
    }

    // Any exception from parsing or from building the record is caught here. In that case onResult
    // gets false directly on the calling thread, not posted to the main thread.
    fun sendJson(json: String, onResult: ((Boolean) -> Unit)? = null) {
        try {
            send(CustomMetricParser.parse(json), onResult = onResult)
        } catch (e: Exception) {
            onLog("[Send] Parse error: ${e.message}")
            onResult?.invoke(false)
        }
    }

    /**
     * Enable all social-message (notification) categories on the watch.
     */
    fun enableWatchNotifications(onResult: ((Boolean) -> Unit)? = null) {
        onLog("[Notify] enabling watch message categories…")
        // Each of the eleven categories below is set to this value. The write callback treats code
        // 0 as success and posts the result to the main thread.
        val on = EFunctionStatus.SUPPORT_OPEN
        val data = FunctionSocailMsgData().apply {
            other     = on
            msg       = on
            wechat    = on
            qq        = on
            phone     = on
            whats     = on
            line      = on
            facebook  = on
            messenger = on
            instagram = on
            telegram  = on
        }
        mgr.settingSocialMsg(
            { code ->
                val ok = code == 0
                onLog("[Notify] categories ${if (ok) "✓ enabled" else "✗ code=$code"}")
                main.post { onResult?.invoke(ok) }
            },
            object : ISocialMsgDataListener {
                // Change reports from the watch are ignored; only the write code decides the
                // result.
                override fun onSocialMsgSupportDataChange(data: FunctionSocailMsgData) = Unit
                override fun onSocialMsgSupportDataChange2(data: FunctionSocailMsgData) = Unit
            },
            data
        )
    }

    /**
     * Push a notification-style message to the bracelet screen.
     */
    fun sendNotification(title: String, content: String, onResult: ((Boolean) -> Unit)? = null) {
        onLog("[Notify] sending “$content” to watch…")
        // Sent under the OTHER message category; success here means only that the write returned
        // code 0.
        val setting = ContentSocailSetting(ESocailMsg.OTHER, title, content)
        mgr.sendSocialMsgContent(
            { code ->
                val ok = code == 0
                onLog("[Notify] ${if (ok) "✓ delivered" else "✗ write code=$code"}")
                main.post { onResult?.invoke(ok) }
            },
            setting
        )
    }

    // Sets neither pendingResult nor a timeout, so it has no result callback. Its acceptance shows
    // up only in the log, unless a send happens to be pending when the listener answers.
    fun sendComplianceEvent(type: EQH15ComplianceType) {
        onLog("[QH15] Compliance event → $type")
        mgr.setQH15ComplianceEvent(type, writeResponse, healthListener)
    }

    // ── Payload builder ───────────────────────────────────────────────────────

    private fun buildHealthData(payload: CustomMetricPayload): QH15HealthData {
        // Positions 0, 1 and 2 of the payload, which the payload guarantees to exist.
        val bios    = payload.biosAge
        val heart   = payload.heartAge
        val fitness = payload.fitnessAge

        return QH15HealthData().apply {

            // Main ages
            biosAge    = u8(bios.intValue)
            heartAge   = u8(heart.intValue)
            fitnessAge = u8(fitness.intValue)

            // Age statuses + 1-month change (abs delta)
            biosAgeStatus    = status(bios.monthTrend)
            biosAgeChange    = mag(bios.monthTrend)
            heartAgeStatus   = status(heart.monthTrend)
            heartAgeChange   = mag(heart.monthTrend)
            fitnessAgeStatus = status(fitness.monthTrend)
            fitnessAgeChange = mag(fitness.monthTrend)

            // 90-day daily history oscillating around each metric's current value
            biosAge90Days    = trend(bios.intValue)
            // These histories are synthetic. For a base of 40 the 90 entries run 38, 39, 40, 41,
            // 42 and repeat, each still clamped to 0–255.
            heartAge90Days   = trend(heart.intValue)
            fitnessAge90Days = trend(fitness.intValue)

            // Historical: last month
            biosAgeLastMonth          = u8(bios.intValue    - bios.monthTrend.intDelta)
            // The last-month value above is the current value minus the month delta, so 45 with
            // delta 3 gives 42. Status and change repeat those of the current month trend.
            biosAgeLastMonthStatus    = status(bios.monthTrend)
            biosAgeLastMonthChange    = mag(bios.monthTrend)

            // Historical: last year
            biosAgeLastYear           = u8(bios.intValue    - bios.yearTrend.intDelta)
            // Same scheme with the year delta: 45 with delta −4 gives 49.
            biosAgeLastYearStatus     = status(bios.yearTrend)
            biosAgeLastYearChange     = mag(bios.yearTrend)

            heartAgeLastMonth         = u8(heart.intValue   - heart.monthTrend.intDelta)
            heartAgeLastMonthStatus   = status(heart.monthTrend)
            heartAgeLastMonthChange   = mag(heart.monthTrend)

            heartAgeLastYear          = u8(heart.intValue   - heart.yearTrend.intDelta)
            heartAgeLastYearStatus    = status(heart.yearTrend)
            heartAgeLastYearChange    = mag(heart.yearTrend)

            fitnessAgeLastMonth       = u8(fitness.intValue - fitness.monthTrend.intDelta)
            fitnessAgeLastMonthStatus = status(fitness.monthTrend)
            fitnessAgeLastMonthChange = mag(fitness.monthTrend)

            fitnessAgeLastYear        = u8(fitness.intValue - fitness.yearTrend.intDelta)
            fitnessAgeLastYearStatus  = status(fitness.yearTrend)
            fitnessAgeLastYearChange  = mag(fitness.yearTrend)

            // Dementia risk
            dementiaRisk       = u8(bios.risk.score)
            // Each category risk comes from one metric: bios feeds dementia, heart feeds
            // cardiovascular, and fitness feeds diabetes.
            dementiaRiskStatus = status(bios.risk.monthTrend)
            dementiaRiskChange = mag(bios.risk.monthTrend)

            // Cardiovascular risk
            cardiovascularRisk       = u8(heart.risk.score)
            cardiovascularRiskStatus = status(heart.risk.monthTrend)
            cardiovascularRiskChange = mag(heart.risk.monthTrend)

            // Diabetes risk
            diabetesRisk       = u8(fitness.risk.score)
            diabetesRiskStatus = status(fitness.risk.monthTrend)
            diabetesRiskChange = mag(fitness.risk.monthTrend)

            // Dementia sub-symptoms
            bios.risk.symptoms.let { sy ->
                memoryLossRisk            = u8(sy[0].score)
                // Symptoms are read by index 0 to 2 in the order of the field names. A symptom
                // list shorter than three throws IndexOutOfBoundsException, and extra entries are
                // ignored.
                memoryLossRiskStatus      = status(sy[0].monthTrend)
                memoryLossRiskChange      = mag(sy[0].monthTrend)
                fallInjuryRisk            = u8(sy[1].score)
                fallInjuryRiskStatus      = status(sy[1].monthTrend)
                fallInjuryRiskChange      = mag(sy[1].monthTrend)
                loseIndependentRisk       = u8(sy[2].score)
                loseIndependentRiskStatus = status(sy[2].monthTrend)
                loseIndependentRiskChange = mag(sy[2].monthTrend)
            }

            // Cardiovascular sub-symptoms
            heart.risk.symptoms.let { sy ->
                heartAttackRisk       = u8(sy[0].score)
                heartAttackRiskStatus = status(sy[0].monthTrend)
                heartAttackRiskChange = mag(sy[0].monthTrend)
                strokeRisk            = u8(sy[1].score)
                strokeRiskStatus      = status(sy[1].monthTrend)
                strokeRiskChange      = mag(sy[1].monthTrend)
                heartFailureRisk      = u8(sy[2].score)
                heartFailureRiskStatus= status(sy[2].monthTrend)
                heartFailureRiskChange= mag(sy[2].monthTrend)
            }

            // Diabetes sub-symptoms
            fitness.risk.symptoms.let { sy ->
                kidneyDiseaseRisk       = u8(sy[0].score)
                kidneyDiseaseRiskStatus = status(sy[0].monthTrend)
                kidneyDiseaseRiskChange = mag(sy[0].monthTrend)
                nerveDamageRisk         = u8(sy[1].score)
                nerveDamageRiskStatus   = status(sy[1].monthTrend)
                nerveDamageRiskChange   = mag(sy[1].monthTrend)
                visionLossRisk          = u8(sy[2].score)
                visionLossRiskStatus    = status(sy[2].monthTrend)
                visionLossRiskChange    = mag(sy[2].monthTrend)
            }

            // Seconds since the Unix epoch, narrowed to Int.
            timestamp = (System.currentTimeMillis() / 1000).toInt()
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun status(t: MetricTrend): HealthStatus = when (t.direction) {
        // Maps each trend direction to the watch's status enum; the change fields carry the size
        // separately through mag.
        TrendDirection.UP   -> HealthStatus.INCREASE
        TrendDirection.DOWN -> HealthStatus.DECREASE
        TrendDirection.FLAT -> HealthStatus.STABLE
    }

    // Clamps to the byte range, so 300 becomes 255 and −5 becomes 0. Used for every numeric field
    // sent to the watch.
    private fun u8(v: Int) = v.coerceIn(0, 255)

    /** Magnitude of a trend's delta, clamped to 0–255 — used for *Change fields. */
    private fun mag(t: MetricTrend) = u8(abs(t.intDelta))

    /** 90-day int array: oscillates ±2 around base value. */
    private fun trend(base: Int) = IntArray(90) { i -> u8(base + (i % 5) - 2) }

    private fun logPayloadSummary(payload: CustomMetricPayload) {
        // Logs the date, then for each metric its value and trends, its risk and each symptom, all
        // before anything is written.
        onLog("[Send] ── Daily payload: ${payload.date} ──")
        payload.metrics.forEach { m ->
            onLog("[Send]   ${m.label}: ${m.intValue}  1mo ${m.monthTrend.arrowSummary}  1yr ${m.yearTrend.arrowSummary}")
            onLog("[Send]     Risk → ${m.risk.name}: ${m.risk.score} (${m.risk.level})")
            m.risk.symptoms.forEach { s ->
                onLog("[Send]       ${s.name}: ${s.score} (${s.level})")
            }
        }
    }
}
