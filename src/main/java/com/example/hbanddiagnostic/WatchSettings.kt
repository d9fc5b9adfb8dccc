package com.example.hbanddiagnostic

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.evmero.protocol.VPOperateManager
import com.inuker.bluetooth.library.Constants
import com.evmero.protocol.listener.base.IBleWriteResponse
import com.evmero.protocol.listener.data.IAlarm2DataListListener
import com.evmero.protocol.listener.data.IAllSetDataListener
import com.evmero.protocol.listener.data.ICustomSettingDataListener
import com.evmero.protocol.listener.data.IFindDeviceDatalistener
import com.evmero.protocol.listener.data.IHeartWaringDataListener
import com.evmero.protocol.listener.data.ILanguageDataListener
import com.evmero.protocol.listener.data.INightTurnWristeDataListener
import com.evmero.protocol.listener.data.IPersonInfoDataListener
import com.evmero.protocol.listener.data.IResponseListener
import com.evmero.protocol.listener.data.ISocialMsgDataListener
import com.evmero.protocol.listener.data.ITextAlarmDataListener
import com.evmero.protocol.model.datas.AlarmData2
import com.evmero.protocol.model.datas.AllSetData
import com.evmero.protocol.model.datas.FindDeviceData
import com.evmero.protocol.model.datas.FunctionSocailMsgData
import com.evmero.protocol.model.datas.HeartWaringData
import com.evmero.protocol.model.datas.LanguageData
import com.evmero.protocol.model.datas.NightTurnWristeData
import com.evmero.protocol.model.datas.PersonInfoData
import com.evmero.protocol.model.datas.TextAlarmData
import com.evmero.protocol.model.enums.EAllSetType
import com.evmero.protocol.model.enums.EFunctionStatus
import com.evmero.protocol.model.enums.ELanguage
import com.evmero.protocol.model.enums.EOprateStauts
import com.evmero.protocol.model.enums.ESex
import com.evmero.protocol.model.enums.ETemperatureUnit
import com.evmero.protocol.model.enums.ETimeMode
import com.evmero.protocol.model.settings.Alarm2Setting
import com.evmero.protocol.model.settings.AllSetSetting
import com.evmero.protocol.model.settings.CustomSetting
import com.evmero.protocol.model.settings.CustomSettingData
import com.evmero.protocol.model.settings.DeviceTimeSetting
import com.evmero.protocol.model.settings.HeartWaringSetting
import com.evmero.protocol.model.settings.TextAlarm2Setting
import java.util.Calendar

/**
 * PSAIM-Settings — watch setting writers.
 *
 * One writer per setting. Each takes the SDK's setting object + its listener,
 * arms a hard timeout and reports a plain success boolean. A TIMEOUT counts
 * as FAILURE.
 */
class WatchSettings(context: Context) {

    private val mgr = VPOperateManager.getMangerInstance(context.applicationContext)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Write acknowledgements are ignored; success is taken only from each setting's own data
     * listener.
     */
    private val noop = IBleWriteResponse { }   // we use each setting's own listener

    /** Run [op] with a timeout guard; reports (true) or (false) on timeout. */
    private inline fun guarded(name: String, crossinline done: (Boolean) -> Unit, op: (cb: (Boolean) -> Unit) -> Unit) {
        // Set once by whichever comes first, the watch's reply or the timer, so [done] runs
        // exactly once; a reply that arrives after the timeout is logged nowhere and dropped.
        var fired = false
        val cb: (Boolean) -> Unit = { ok ->
            if (!fired) { fired = true; Log.i(TAG, "$name: ${if (ok) "✓" else "✗"}"); main.post { done(ok) } }
        }
        // The timer and [done] both run on the main looper, so callers always get their result on
        // the main thread, worst case after TIMEOUT_MS (8 s).
        main.postDelayed({ if (!fired) { Log.i(TAG, "$name: ⏱ timeout"); cb(false) } }, TIMEOUT_MS)
        op(cb)
    }

    /** Sync watch clock. Format follows the user's 12h/24h preference. Pass
     *  is24h null to follow the WATCH's current format. */
    fun syncTime(is24h: Boolean?, done: (Boolean) -> Unit) {
        if (is24h != null) { pushTime(is24h, done); return }
        // Follow the watch's OWN format — read its current setting then set
        // accordingly, so the clock we push matches what the watch displays.
        var fired = false
        val cb: (Boolean) -> Unit = { ok ->
            if (!fired) { fired = true; Log.i(TAG, "syncTime: ${if (ok) "✓" else "✗"}"); main.post { done(ok) } }
        }
        // This 8 s timer spans the read and the following write together; pushTime arms its own
        // timer, but this outer callback still fires once, whichever result reaches it first.
        main.postDelayed({ if (!fired) { Log.i(TAG, "syncTime: ⏱ timeout"); cb(false) } }, TIMEOUT_MS)
        mgr.readCustomSetting(noop, object : ICustomSettingDataListener {
            override fun OnSettingDataChange(r: CustomSettingData) {
                // The watch's reported format is pushed straight back, so only the clock changes,
                // never the 12/24h mode.
                pushTime(r.is24Hour(), cb)
            }
        })
    }

    /** Push the current phone time exactly once with the given 12/24h mode. */
    private fun pushTime(is24h: Boolean, done: (Boolean) -> Unit) {
        // Phone local time in the default time zone, captured once; any delay before the write
        // lands is not corrected.
        val now = Calendar.getInstance()
        val setting = DeviceTimeSetting(
            now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE),
            now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND),
            if (is24h) ETimeMode.MODE_24 else ETimeMode.MODE_12
        )
        var fired = false
        val cb: (Boolean) -> Unit = { ok ->
            if (!fired) { fired = true; Log.i(TAG, "syncTime: ${if (ok) "✓" else "✗"}"); main.post { done(ok) } }
        }
        main.postDelayed({ if (!fired) { Log.i(TAG, "syncTime: ⏱ timeout"); cb(false) } }, TIMEOUT_MS)
        // Only the success code counts as success; another code or a timeout reports false.
        mgr.settingTime(noop, object : IResponseListener { override fun response(code: Int) { cb(code == Constants.REQUEST_SUCCESS) } }, setting)
    }

    /**
     * One entry point for the app's "display units" preference: time format
     * (12/24h), distance/weight (km↔mi) and temperature (°C↔°F) — all live in
     * the watch's single CustomSetting, so all three go through one
     * read-merge-write (we only flip the fields asked; everything else is
     * read back and preserved). Nulls mean "leave that field as-is".
     */
    fun setLocale(is24h: Boolean?, metric: Boolean?, celsius: Boolean?, done: (Boolean) -> Unit) {
        var fired = false
        val cb: (Boolean) -> Unit = { ok ->
            if (!fired) { fired = true; Log.i(TAG, "setLocale: ${if (ok) "✓" else "✗"}"); main.post { done(ok) } }
        }
        main.postDelayed({ if (!fired) { Log.i(TAG, "setLocale: ⏱ timeout"); cb(false) } }, TIMEOUT_MS)
        mgr.readCustomSetting(noop, object : ICustomSettingDataListener {
            override fun OnSettingDataChange(r: CustomSettingData) {
                // Every field is rebuilt from the read-back, so a write that skipped the read
                // would reset settings this call never meant to touch.
                val setting = CustomSetting(
                    r.isHaveMetricSystem,
                    metric ?: r.isMetricSystemValue,
                    is24h ?: r.is24Hour(),
                    r.autoHeartDetect == EFunctionStatus.SUPPORT_OPEN,
                    r.autoBpDetect == EFunctionStatus.SUPPORT_OPEN,
                    r.sportOverRemain,
                    r.voiceBpHeart,
                    r.findPhoneUi,
                    r.secondsWatch,
                    r.lowSpo2hRemain,
                    r.skin,
                    r.autoIncall,
                    r.autoHrv,
                    r.disconnectRemind
                )
                // An explicit `celsius` decides the unit; otherwise the read-back
                // value is kept, with an unset or NONE reading falling back to CELSIUS.
                setting.temperatureUnit = when (celsius) {
                    true -> ETemperatureUnit.CELSIUS
                    false -> ETemperatureUnit.FAHRENHEIT
                    null -> when (r.temperatureUnit) {
                        null, ETemperatureUnit.NONE -> ETemperatureUnit.CELSIUS
                        else -> r.temperatureUnit
                    }
                }
                // Apply onward — read-merge-write.
                mgr.changeCustomSetting(noop, object : ICustomSettingDataListener {
                    // Success is reported only after the write's reply; a failed read leaves only
                    // the timeout to report false.
                    override fun OnSettingDataChange(result: CustomSettingData) { cb(true) }
                }, setting)
            }
        })
    }

    /** Write the user's profile (sex, height, weight, age, step goal) to the watch. */
    fun syncProfile(p: UserProfile, done: (Boolean) -> Unit) {
        // Any sex other than MALE maps to ESex.WOMEN.
        val data = PersonInfoData(
            if (p.sex == UserProfile.Sex.MALE) ESex.MAN else ESex.WOMEN,
            p.heightCm, p.weightKg, p.age, p.stepGoal
        )
        var fired = false
        val cb: (Boolean) -> Unit = { ok ->
            if (!fired) { fired = true; Log.i(TAG, "syncProfile: ${if (ok) "✓" else "✗"}"); main.post { done(ok) } }
        }
        main.postDelayed({ if (!fired) { Log.i(TAG, "syncProfile: ⏱ timeout"); cb(false) } }, TIMEOUT_MS)
        mgr.syncPersonInfo(noop, object : IPersonInfoDataListener {
            override fun OnPersoninfoDataChange(status: EOprateStauts) { cb(status == EOprateStauts.SETTING_SUCCESS) }
        }, data)
    }

    /** Maps an on/off flag to the SDK's open/close status. */
    private fun toStatus(on: Boolean) =
        if (on) EFunctionStatus.SUPPORT_OPEN else EFunctionStatus.SUPPORT_CLOSE

    /** Inbound notification categories; one FunctionSocailMsgData write covers
     *  every category given in [states]. */
    fun setNotificationCategories(states: Map<NotificationCategory, Boolean>, done: (Boolean) -> Unit) {
        // Categories absent from [states] keep whatever a fresh FunctionSocailMsgData holds, so an
        // empty map writes that default object unchanged.
        val d = FunctionSocailMsgData()
        for ((cat, on) in states) {
            when (cat) {
                NotificationCategory.CALL -> d.phone = toStatus(on)
                NotificationCategory.SMS -> d.msg = toStatus(on)
                NotificationCategory.WECHAT -> d.wechat = toStatus(on)
                NotificationCategory.QQ -> d.qq = toStatus(on)
                NotificationCategory.FACEBOOK -> d.facebook = toStatus(on)
                NotificationCategory.TWITTER -> d.twitter = toStatus(on)
                NotificationCategory.WHATSAPP -> d.whats = toStatus(on)
                NotificationCategory.LINE -> d.line = toStatus(on)
                NotificationCategory.INSTAGRAM -> d.instagram = toStatus(on)
                NotificationCategory.OTHER -> d.other = toStatus(on)
            }
        }
        var fired = false
        val cb: (Boolean) -> Unit = { ok ->
            if (!fired) { fired = true; Log.i(TAG, "notifications: ${if (ok) "✓" else "✗"}"); main.post { done(ok) } }
        }
        main.postDelayed({ if (!fired) { Log.i(TAG, "notifications: ⏱ timeout"); cb(false) } }, TIMEOUT_MS)
        mgr.settingSocialMsg(noop, object : ISocialMsgDataListener {
            // Only this callback completes the call; the second variant is ignored.
            override fun onSocialMsgSupportDataChange(f: FunctionSocailMsgData?) { cb(true) }
            override fun onSocialMsgSupportDataChange2(data: FunctionSocailMsgData?) {}
        }, d)
    }

    /** @param high/@param low e.g. 120/50  @param on watch alert on/off */
    fun setHeartAlarm(high: Int, low: Int, on: Boolean, done: (Boolean) -> Unit) {
        // [high] and [low] go to the watch unchecked; any reply counts as success.
        var fired = false
        val cb: (Boolean) -> Unit = { ok ->
            if (!fired) { fired = true; Log.i(TAG, "heartAlarm: ${if (ok) "✓" else "✗"}"); main.post { done(ok) } }
        }
        main.postDelayed({ if (!fired) { Log.i(TAG, "heartAlarm: ⏱ timeout"); cb(false) } }, TIMEOUT_MS)
        mgr.settingHeartWarning(noop, object : IHeartWaringDataListener {
            override fun onHeartWaringDataChange(data: HeartWaringData?) { cb(true) }
        }, HeartWaringSetting(high, low, on))
    }

    /** Text-based alarm.
     *  Routed by what the watch reported about itself: text alarm is pushed
     *  only when supported; otherwise it downgrades to a plain (textless)
     *  Alarm2 at the same time, and a watch without any alarm support is
     *  skipped outright. */
    fun setTextAlarm(hour: Int, minute: Int, text: String, done: (Boolean) -> Unit) {
        // Capability flags come from the last report WatchLink holds; the route is fixed before
        // any write is sent.
        val route = alarmRoute(
            WatchLink.supportsTextAlarm,
            WatchLink.supportsPlainAlarm,
            WatchLink.alarmCapabilityKnown,
        )
        when (route) {
            AlarmRoute.TEXT -> {
                var fired = false
                val cb: (Boolean) -> Unit = { ok ->
                    if (!fired) { fired = true; Log.i(TAG, "textAlarm: ${if (ok) "✓" else "✗"}"); main.post { done(ok) } }
                }
                main.postDelayed({ if (!fired) { Log.i(TAG, "textAlarm: ⏱ timeout"); cb(false) } }, TIMEOUT_MS)
                val a = TextAlarm2Setting()
                a.setOpen(true)
                // Text and plain alarms share the same repeat pattern and unrepeat date, so a
                // downgrade changes only the missing label.
                a.setRepeatStatus("1111111")
                a.setUnRepeatDate("0000-00-00")
                a.setAlarmHour(hour); a.setAlarmMinute(minute)
                a.setContent(clipUtf8(text, 60))   // byte cap, not codepoint
                mgr.addTextAlarm(noop, object : ITextAlarmDataListener {
                    override fun onAlarmDataChangeListListener(t: TextAlarmData?) { cb(true) }
                }, a)
            }
            AlarmRoute.PLAIN -> {
                // Label lost, alarm kept.
                Log.i("PSAIM-Settings", "textAlarm: device has no text-alarm — downgrading to a plain Alarm2 (no label) at $hour:$minute")
                var fired = false
                val cb: (Boolean) -> Unit = { ok ->
                    if (!fired) { fired = true; Log.i("PSAIM-Settings", "plainAlarm: ${if (ok) "✓" else "✗"}"); main.post { done(ok) } }
                }
                // Logs under the plainAlarm name so a downgraded write can be told apart in
                // logcat.
                main.postDelayed({ if (!fired) { Log.i("PSAIM-Settings", "plainAlarm: ⏱ timeout"); cb(false) } }, TIMEOUT_MS)
                val a2 = Alarm2Setting()
                a2.setOpen(true); a2.setRepeatStatus("1111111"); a2.setUnRepeatDate("0000-00-00")
                a2.setAlarmHour(hour); a2.setAlarmMinute(minute)
                mgr.addAlarm2(noop, object : IAlarm2DataListListener {
                    override fun onAlarmDataChangeListListener(data: AlarmData2?) { cb(true) }
                }, a2)
            }
            AlarmRoute.NONE -> {
                // The watch reported no alarm support at all — firing the write
                // would only produce a timeout.
                Log.i("PSAIM-Settings", "textAlarm: device reports no alarm support — skipping")
                // Posted rather than called directly, so callers see the same asynchronous,
                // main-thread delivery as a real write.
                main.post { done(false) }
            }
        }
    }

    /** Lift-to-wake ("night turn wrist") on/off. */
    fun setRaiseToWake(on: Boolean, done: (Boolean) -> Unit) {
        var fired = false
        val cb: (Boolean) -> Unit = { ok ->
            if (!fired) { fired = true; Log.i(TAG, "raiseToWake: ${if (ok) "✓" else "✗"}"); main.post { done(ok) } }
        }
        main.postDelayed({ if (!fired) { Log.i(TAG, "raiseToWake: ⏱ timeout"); cb(false) } }, TIMEOUT_MS)
        mgr.settingNightTurnWriste(noop, object : INightTurnWristeDataListener {
            override fun onNightTurnWristeDataChange(d: NightTurnWristeData?) { cb(true) }
        }, on)
    }

    /** On-watch UI language. */
    fun setLanguage(lang: ELanguage, done: (Boolean) -> Unit) {
        var fired = false
        val cb: (Boolean) -> Unit = { ok ->
            if (!fired) { fired = true; Log.i(TAG, "setLanguage: ${if (ok) "✓" else "✗"}"); main.post { done(ok) } }
        }
        main.postDelayed({ if (!fired) { Log.i(TAG, "setLanguage: ⏱ timeout"); cb(false) } }, TIMEOUT_MS)
        mgr.settingDeviceLanguage(noop, object : ILanguageDataListener {
            override fun onLanguageDataChange(d: LanguageData?) { cb(true) }
        }, lang)
    }

    /** "Find my watch". */
    fun findDevice(done: (Boolean) -> Unit) {
        var fired = false
        val cb: (Boolean) -> Unit = { ok ->
            if (!fired) { fired = true; Log.i(TAG, "findDevice: ${if (ok) "✓" else "✗"}"); main.post { done(ok) } }
        }
        main.postDelayed({ if (!fired) { Log.i(TAG, "findDevice: ⏱ timeout"); cb(false) } }, TIMEOUT_MS)
        // Any reply from the watch counts as success.
        mgr.settingFindDevice(noop, object : IFindDeviceDatalistener {
            override fun onFindDevice(d: FindDeviceData?) { cb(true) }
        }, true)
    }

    // ── Auto-monitoring toggles.
    // SpO₂ night goes through its own AllSetSetting write; every other metric
    // is read-modify-write: we read the current CustomSetting, switch ONLY the
    // field for this metric, and write back everything else unchanged.

    fun setAutoDetect(metric: MonitoringMetric, on: Boolean, done: (Boolean) -> Unit) {
        if (metric == MonitoringMetric.SPO2_NIGHT) {
            // Only the last argument changes with [on]; the other values are sent as they stand on
            // every call.
            val s = AllSetSetting(EAllSetType.SPO2H_NIGHT_AUTO_DETECT, 22, 0, 8, 0, 0, if (on) 1 else 0)
            guarded("mon." + metric.key, done) { cb ->
                mgr.settingSpo2hAutoDetect(noop, object : IAllSetDataListener {
                    override fun onAllSetDataChangeListener(r: AllSetData?) { cb(true) }
                }, s)
            }
            // Skips the CustomSetting read-merge-write, which has no field for this metric.
            return
        }
        // Map our metric → the corresponding CustomSetting open flag.
        val open = if (on) EFunctionStatus.SUPPORT_OPEN else EFunctionStatus.SUPPORT_CLOSE
        guarded("mon." + metric.key, done) { cb ->
            mgr.readCustomSetting(noop, object : ICustomSettingDataListener {
                // The read must finish before building the write, since the merge needs the
                // watch's current values.
                override fun OnSettingDataChange(r: CustomSettingData) {
                    // Read-merge-write, all other fields preserved: toggling one
                    // metric must not revert another.
                    val cs = CustomSetting(
                        r.isHaveMetricSystem, r.isMetricSystemValue, r.is24Hour(),
                        r.autoHeartDetect == EFunctionStatus.SUPPORT_OPEN,
                        r.autoBpDetect == EFunctionStatus.SUPPORT_OPEN,
                        r.sportOverRemain, r.voiceBpHeart,
                        r.findPhoneUi, r.secondsWatch,
                        r.lowSpo2hRemain, r.skin, r.autoIncall,
                        r.autoHrv, r.disconnectRemind
                    )
                    // Keep the read-back unit; an unset or NONE reading falls back to CELSIUS.
                    cs.temperatureUnit = r.temperatureUnit.takeIf { it != ETemperatureUnit.NONE } ?: ETemperatureUnit.CELSIUS
                    when (metric) {
                        // HR and BP take a plain boolean here; the remaining metrics take the
                        // EFunctionStatus in [open].
                        MonitoringMetric.HR         -> cs.setOpenAutoHeartDetect(on)
                        MonitoringMetric.BP         -> cs.setOpenAutoBpDetect(on)
                        MonitoringMetric.HRV        -> cs.setIsOpenAutoHRV(open)
                        MonitoringMetric.TEMPERATURE -> cs.setIsOpenAutoTemperatureDetect(open)
                        MonitoringMetric.BLOOD_GLUCOSE -> cs.setIsOpenBloodGlucoseDetect(open)
                        MonitoringMetric.STRESS     -> cs.setStressDetect(open)
                        MonitoringMetric.BLOOD_COMPONENTS -> cs.setIsOpenBloodComponentDetect(open)
                        // Required for an exhaustive when; the SPO2_NIGHT branch above returns
                        // first.
                        MonitoringMetric.SPO2_NIGHT -> {} // unreachable (handled above)
                    }
                    mgr.changeCustomSetting(noop, object : ICustomSettingDataListener {
                        override fun OnSettingDataChange(r2: CustomSettingData?) { cb(true) }
                    }, cs)
                }
            })
        }
    }

    // ── Self-test: sweep a representative write per capability area, one
    //    after another, and log ✓/✗ for each in logcat. ─────────────────────
    fun runSelfTest() {
        // Steps run strictly one after another; each starts only after the previous one reports.
        val steps: List<Pair<String, (((Boolean) -> Unit) -> Unit)>> = listOf(
            "syncTime" to { cb: (Boolean) -> Unit -> syncTime(true, cb) },
            "syncProfile" to { cb: (Boolean) -> Unit ->
                syncProfile(UserProfile.load(appContext!!), cb)
            },
            "notifications" to { cb: (Boolean) -> Unit -> setNotificationCategories(NotificationCategory.values().associateWith { true }, cb) },
            "heartAlarm" to { cb: (Boolean) -> Unit -> setHeartAlarm(120, 50, true, cb) },
            "raiseToWake" to { cb: (Boolean) -> Unit -> setRaiseToWake(true, cb) },
            "setLanguage" to { cb: (Boolean) -> Unit -> setLanguage(ELanguage.ENGLISH, cb) },
            "findDevice" to { cb: (Boolean) -> Unit -> findDevice(cb) },
        )
        fun run(i: Int) {
            // Reached only after the last step has reported, so this line marks the end of the
            // whole sweep.
            if (i >= steps.size) { Log.i(TAG, "SELF-TEST complete"); return }
            val (name, op) = steps[i]
            Log.i(TAG, "SELF-TEST $name…")
            // The step's result is ignored, so a failed or timed-out step never stops the sweep;
            // each step takes at most 8 s plus the 1.2 s pause.
            op { _ -> main.postDelayed({ run(i + 1) }, 1200) }  // settle between steps
        }
        run(0)
    }

    companion object {
        private const val TAG = "PSAIM-Settings"
        private const val TIMEOUT_MS = 8_000L
        /**
         * Volatile so a value set on one thread is seen by whichever thread first touches
         * [shared].
         */
        @Volatile var appContext: Context? = null
        /**
         * Built on first access from appContext; if appContext is still null that access throws,
         * and lazy will retry on the next access.
         */
        val shared: WatchSettings by lazy { WatchSettings(appContext!!) }
    }
}
