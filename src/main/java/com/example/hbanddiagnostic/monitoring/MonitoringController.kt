/*
 * Reads the watch's per-metric auto-measure settings, builds a tier-specific target for each
 * metric, and writes back only the metrics that change, one at a time. read makes a single SDK
 * read with a main-thread timeout. A done flag lets only the first outcome through: data, failure
 * or timeout. apply feeds the read result through retarget and differs, then hands the changed
 * list to writeSequentially. writeSequentially starts the next write only after the SDK confirms
 * the previous one. retarget gets its interval from intervalFor and its time window from
 * windowFor.
 */
package com.example.hbanddiagnostic.monitoring

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.example.hbanddiagnostic.WatchLink
import com.evmero.protocol.VPOperateManager
import com.evmero.protocol.listener.base.IBleWriteResponse
import com.evmero.protocol.listener.data.IAutoMeasureSettingDataListener
import com.evmero.protocol.model.datas.AutoMeasureData
import com.evmero.protocol.model.enums.EAutoMeasureType

/**
 * Controls the watch's autonomous continuous ("auto-measure") logging.
 *
 * The SDK reads/writes a LIST of per-metric [AutoMeasureData] (HR, SpO₂, BP, HRV,
 * stress, temp, etc.) — we flip `isSwitchOpen` and set `measureInterval` + the
 * `[currentStartMinute, currentEndMinute]` window, then write each changed metric back.
 */
class MonitoringController(context: Context) {

    private val mgr = VPOperateManager.getMangerInstance(context.applicationContext)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Write acknowledgements are ignored, so each operation's outcome is judged only by the
     * listener callbacks and the timeout.
     */
    private val noopWrite = IBleWriteResponse { }

    enum class Tier(val label: String, val blurb: String) {
        BALANCED("Balanced", "Samples every ~5 min, all day. Recommended."),
        CONTINUOUS("Continuous", "Densest sampling, all day. Higher battery use."),
        NIGHT_ONLY("Night only", "Samples 22:00–08:00 only. Lowest battery use."),
    }

    /** Read the watch's current per-metric monitoring settings. */
    fun read(onResult: (List<AutoMeasureData>) -> Unit, onError: (String) -> Unit) {
        // No SDK call is made here, and onError runs at once on the caller's thread instead of
        // being posted.
        if (!WatchLink.autoMeasureSupported) {
            onError("watch reports auto-measure unsupported (caps: ${WatchLink.capsSummary})")
            return
        }
        // Whichever comes first among timeout, data and failure sets this flag, and the others
        // return early, so the caller gets exactly one callback.
        var done = false
        val timeout = Runnable { if (!done) { done = true; main.post { onError("read timed out") } } }
        main.postDelayed(timeout, OP_TIMEOUT_MS)
        mgr.readAutoMeasureSettingData(
            noopWrite,
            object : IAutoMeasureSettingDataListener {
                override fun onSettingDataChange(param: MutableList<AutoMeasureData>?) {
                    if (done) return; done = true; main.removeCallbacks(timeout)
                    // A null list becomes an empty one, which apply then reports as "Already on"
                    // with zero changes.
                    main.post { onResult(param?.toList() ?: emptyList()) }
                }
                override fun onSettingDataChangeSuccess() {}
                override fun onSettingDataChangeFail() {
                    if (done) return; done = true; main.removeCallbacks(timeout)
                    main.post { onError("read failed") }
                }
            },
        )
    }

    /**
     * Apply [tier] to the watch (reads current, rewrites the metrics whose settings differ
     * from the tier). Calls [onProgress] at each step, then [onDone] with the number of
     * changed metrics, or [onError].
     */
    fun apply(
        tier: Tier,
        onProgress: (String) -> Unit = {},
        onDone: (changedMetrics: Int) -> Unit,
        onError: (String) -> Unit,
    ) {
        read({ current ->
            val target = current.mapNotNull { m ->
                val t = retarget(m, tier)
                // The retargeted copy is kept only when its switch, interval or window differs
                // from the watch's current value.
                t.takeIf { differs(m, it) }
            }
            if (target.isEmpty()) {
                onProgress("Already on ${tier.label}")
                onDone(0)
                return@read
            }
            Log.i("$TAG", "applying ${tier.label}: ${target.size}/${current.size} metrics changing")
            // Writes start at index 0, and onDone later receives the size of the changed list.
            writeSequentially(target, 0, tier, onProgress, onDone, onError)
        }, onError)
    }

    // ------------------------------------------------------------------ helpers
    private fun writeSequentially(
        items: List<AutoMeasureData>, i: Int, tier: Tier,
        onProgress: (String) -> Unit, onDone: (Int) -> Unit, onError: (String) -> Unit,
    ) {
        // This is reached only after every earlier write has succeeded, so the count equals the
        // number of metrics written.
        if (i >= items.size) { onDone(items.size); return }
        val item = items[i]
        onProgress("Setting ${item.funType.name} (${i + 1}/${items.size})…")
        var done = false
        // Each item gets its own timeout and done flag. A timeout ends the chain, so later items
        // are not written.
        val timeout = Runnable { if (!done) { done = true; main.post { onError("set ${item.funType.name} timed out") } } }
        main.postDelayed(timeout, OP_TIMEOUT_MS)
        mgr.setAutoMeasureSettingData(
            noopWrite,
            item,
            object : IAutoMeasureSettingDataListener {
                // On the set path only the success and failure callbacks move the chain forward.
                override fun onSettingDataChange(param: MutableList<AutoMeasureData>?) {}
                override fun onSettingDataChangeSuccess() {
                    if (done) return; done = true; main.removeCallbacks(timeout)
                    // The next write is started directly from the SDK callback rather than posted
                    // to the main thread.
                    writeSequentially(items, i + 1, tier, onProgress, onDone, onError)
                }
                override fun onSettingDataChangeFail() {
                    if (done) return; done = true; main.removeCallbacks(timeout)
                    // Failure stops the chain. Metrics already written keep their new settings.
                    main.post { onError("set ${item.funType.name} failed") }
                }
            },
        )
    }

    /**
     * Build the tier-targeted setting for one metric, copying the watch's own descriptor
     * fields and setting isSwitchOpen, measureInterval and the measurement window.
     */
    private fun retarget(from: AutoMeasureData, tier: Tier): AutoMeasureData {
        // A fresh object is built so that differs can compare the watch's original against the
        // target.
        val d = AutoMeasureData()
        d.funType = from.funType
        d.protocolType = from.protocolType
        d.stepUnit = from.stepUnit
        d.isSlotModify = from.isSlotModify
        d.isIntervalModify = from.isIntervalModify
        d.supportStartMinute = from.supportStartMinute
        d.supportEndMinute = from.supportEndMinute
        // Every tier turns the metric on. No tier here switches monitoring off.
        d.isSwitchOpen = true
        d.measureInterval = intervalFor(tier, from)
        val (s, e) = windowFor(tier, from)
        d.currentStartMinute = s
        d.currentEndMinute = e
        return d
    }

    private fun intervalFor(tier: Tier, from: AutoMeasureData): Int {
        // A stepUnit of zero or less is treated as 1, which avoids dividing by zero below.
        val base = from.stepUnit.coerceAtLeast(1)
        val tierInterval = when (tier) {
            Tier.CONTINUOUS -> base                              // fastest allowed
            Tier.BALANCED -> 5
            Tier.NIGHT_ONLY -> 10
        }
        // For example, BLOOD_OXYGEN on CONTINUOUS with stepUnit 1 gives maxOf(1, 30) = 30.
        val raw = if (from.funType in POWER_HUNGRY) maxOf(tierInterval, 30) else tierInterval
        // snap up to the watch's stepUnit granularity and clamp to a sane max
        return ((raw + base - 1) / base * base).coerceIn(base, MAX_INTERVAL_MIN)
    }

    private fun windowFor(tier: Tier, from: AutoMeasureData): Pair<Int, Int> {
        // Bounds outside 0..1440 fall back to the full day, 0 to 1440.
        val s = from.supportStartMinute.takeIf { it in 0..1440 } ?: 0
        val e = from.supportEndMinute.takeIf { it in 0..1440 } ?: 1440
        return when (tier) {
            // With a full-day range this gives 1320 to 480, a window whose start is later than its
            // end. If the end would be 0, it becomes 480 instead.
            Tier.NIGHT_ONLY -> maxOf(s, 22 * 60) to minOf(e, 8 * 60).let { if (it > 0) it else 8 * 60 }
            else -> s to e
        }
    }

    /**
     * Only these four fields are compared. retarget copies the descriptor fields unchanged, so
     * they never differ.
     */
    private fun differs(a: AutoMeasureData, b: AutoMeasureData): Boolean =
        a.isSwitchOpen != b.isSwitchOpen ||
            a.measureInterval != b.measureInterval ||
            a.currentStartMinute != b.currentStartMinute ||
            a.currentEndMinute != b.currentEndMinute

    companion object {
        private const val TAG = "PSAIM-Monitor"
        private const val MAX_INTERVAL_MIN = 240          // 4 hr ceiling
        /**
         * This limit applies separately to the read and to each individual write.
         */
        private const val OP_TIMEOUT_MS = 8000L

        /** Power-hungry metrics are sampled at most every 30 min, whatever the tier. */
        private val POWER_HUNGRY = setOf(
            EAutoMeasureType.BLOOD_OXYGEN,
            EAutoMeasureType.STRESS,
            EAutoMeasureType.BODY_TEMPERATURE,
            EAutoMeasureType.BLOOD_GLUCOSE,
            EAutoMeasureType.BLOOD_COMPOSITION,
        )
    }
}
