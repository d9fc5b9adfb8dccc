/*
 * Stand-in for the watch SDK's device-facing core, VPOperateManager, whose BLE protocol is not part of
 * this project. It answers every call of the app from the watch stand-in (Watch, read from the watch file),
 * through the listener the caller passed, on the main thread. The calls whose operates the project carries
 * go through them for real: setQH15HealthData / setQH15ComplianceEvent through QH15CustomProtocol and
 * settingHeartWarning through HealthAlarmOperate, whose frames travel over the BluetoothClient stand-in to
 * the watch; the watch's reply frames come back through the manager, which hands them to that operate.
 */
package com.evmero.protocol

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.evmero.protocol.listener.base.IABleConnectStatusListener
import com.evmero.protocol.listener.base.IBleWriteResponse
import com.evmero.protocol.listener.base.IConnectResponse
import com.evmero.protocol.listener.base.INotifyResponse
import com.evmero.protocol.listener.data.IAlarm2DataListListener
import com.evmero.protocol.listener.data.IAllSetDataListener
import com.evmero.protocol.listener.data.IAutoMeasureSettingDataListener
import com.evmero.protocol.listener.data.IBodyComponentReadDataListener
import com.evmero.protocol.listener.data.IBodyComponentReadIdListener
import com.evmero.protocol.listener.data.ICustomSettingDataListener
import com.evmero.protocol.listener.data.IDeviceFuctionDataListener
import com.evmero.protocol.listener.data.IDeviceFunctionStatusChangeListener
import com.evmero.protocol.listener.data.IDeviceFunctionStatusChangeListener.DeviceFunction
import com.evmero.protocol.listener.data.IDeviceManualDetectDataListener
import com.evmero.protocol.listener.data.IECGReadDataListener
import com.evmero.protocol.listener.data.IFindDeviceDatalistener
import com.evmero.protocol.listener.data.IHeartDataListener
import com.evmero.protocol.listener.data.IHeartWaringDataListener
import com.evmero.protocol.listener.data.ILanguageDataListener
import com.evmero.protocol.listener.data.INightTurnWristeDataListener
import com.evmero.protocol.listener.data.IOriginData3Listener
import com.evmero.protocol.listener.data.IOriginProgressListener
import com.evmero.protocol.listener.data.IPersonInfoDataListener
import com.evmero.protocol.listener.data.IPwdDataListener
import com.evmero.protocol.listener.data.IQH15HealthDataOptListener
import com.evmero.protocol.listener.data.IResponseListener
import com.evmero.protocol.listener.data.ISleepDataListener
import com.evmero.protocol.listener.data.ISocialMsgDataListener
import com.evmero.protocol.listener.data.ISpo2hDataListener
import com.evmero.protocol.listener.data.ISportDataListener
import com.evmero.protocol.listener.data.ITemptureDataListener
import com.evmero.protocol.listener.data.ITextAlarmDataListener
import com.evmero.protocol.model.datas.AlarmData2
import com.evmero.protocol.model.datas.AllSetData
import com.evmero.protocol.model.datas.AutoMeasureData
import com.evmero.protocol.model.datas.BloodComponentManualData
import com.evmero.protocol.model.datas.BodyComponent
import com.evmero.protocol.model.datas.EcgDetectResult
import com.evmero.protocol.model.datas.EcgDiagnosis
import com.evmero.protocol.model.datas.FindDeviceData
import com.evmero.protocol.model.datas.FunctionDeviceSupportData
import com.evmero.protocol.model.datas.FunctionSocailMsgData
import com.evmero.protocol.model.datas.HRVOriginData
import com.evmero.protocol.model.datas.HeartData
import com.evmero.protocol.model.datas.LanguageData
import com.evmero.protocol.model.datas.ManualDetectData
import com.evmero.protocol.model.datas.MiniCheckupManualData
import com.evmero.protocol.model.datas.NightTurnWristeData
import com.evmero.protocol.model.datas.OriginData
import com.evmero.protocol.model.datas.OriginData3
import com.evmero.protocol.model.datas.OriginHRVData
import com.evmero.protocol.model.datas.OriginHalfHourData
import com.evmero.protocol.model.datas.PersonInfoData
import com.evmero.protocol.model.datas.PwdData
import com.evmero.protocol.model.datas.QH15HealthData
import com.evmero.protocol.model.datas.SleepData
import com.evmero.protocol.model.datas.Spo2hData
import com.evmero.protocol.model.datas.Spo2hOriginData
import com.evmero.protocol.model.datas.SportData
import com.evmero.protocol.model.datas.TemptureData
import com.evmero.protocol.model.datas.TemptureDetectData
import com.evmero.protocol.model.datas.TextAlarmData
import com.evmero.protocol.model.datas.TimeData
import com.evmero.protocol.model.enums.DeviceManualDataType
import com.evmero.protocol.model.enums.EAllSetType
import com.evmero.protocol.model.enums.EEcgDataType
import com.evmero.protocol.model.enums.EFunctionStatus
import com.evmero.protocol.model.enums.EHeartStatus
import com.evmero.protocol.model.enums.ELanguage
import com.evmero.protocol.model.enums.EOprateStauts
import com.evmero.protocol.model.enums.EQH15ComplianceType
import com.evmero.protocol.model.settings.Alarm2Setting
import com.evmero.protocol.model.settings.AllSetSetting
import com.evmero.protocol.model.settings.ContentSocailSetting
import com.evmero.protocol.model.settings.CustomSetting
import com.evmero.protocol.model.settings.DeviceTimeSetting
import com.evmero.protocol.model.settings.HeartWaringSetting
import com.evmero.protocol.model.settings.ReadOriginSetting
import com.evmero.protocol.model.settings.TextAlarm2Setting
import com.evmero.protocol.operate.HealthAlarmOperate
import com.evmero.protocol.operate.QH15CustomProtocol
import com.evmero.protocol.profile.ProfileConstants
import com.evmero.protocol.shareprence.VpSpSaveUtil
import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.Constants
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse
import com.inuker.bluetooth.library.connect.response.BleWriteResponse
import com.inuker.bluetooth.library.search.SearchResult
import com.inuker.bluetooth.library.search.response.SearchResponse
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class VPOperateManager private constructor() {

    /** What the SDK learnt about the connected watch. */
    class DeviceSP {
        var deviceNumber: String? = null
        var testVersion: String? = null
    }

    var isAutoConnectBTBySdk = false
    /** Bytes of one write the link carries. */
    var currentMtu = 20
    val vpDeviceSP = DeviceSP()
    var functionStatusChangeListener: IDeviceFunctionStatusChangeListener? = null

    private val main = Handler(Looper.getMainLooper())
    private var watches: List<Watch> = emptyList()
    /** The connected watch. */
    var watch: Watch? = null
        private set
    private val statusListeners = mutableMapOf<String, MutableList<IABleConnectStatusListener>>()
    private var showConfirm = true
    private var detecting = false
    private lateinit var client: BluetoothClient
    private val healthAlarm = HealthAlarmOperate()

    fun postFunctionStatusChanged(function: DeviceFunction, status: EFunctionStatus) {
        functionStatusChangeListener?.onFunctionStatusChanged(function, status)
    }

    private fun later(block: () -> Unit) = main.post(block)

    private fun ack(write: BleWriteResponse?) = later { write?.onResponse(if (watch != null) Constants.REQUEST_SUCCESS else Constants.REQUEST_FAILED) }

    /** The connected watch's records of [kind] within [days] days, each made into an SDK model by [make]. */
    private fun <T> read(kind: String, days: Int = Int.MAX_VALUE, make: Watch.(JSONObject) -> T): List<T> {
        val w = watch ?: return emptyList()
        return w.records(kind, days).map { w.make(it) }
    }

    private fun ints(a: JSONArray?) = IntArray(a?.length() ?: 0) { a!!.getInt(it) }

    private fun f(r: JSONObject, key: String) = r.optDouble(key, 0.0).toFloat()

    // ---- scan and connection

    fun startScanDevice(response: SearchResponse) {
        // The watches keep their state across scans and connections.
        if (watches.isEmpty()) watches = Watch.load()
        later {
            response.onSearchStarted()
            watches.forEach { response.onDeviceFounded(SearchResult(it.mac, it.name, it.rssi, it.scanRecord())) }
        }
    }

    fun stopScanDevice() = Unit

    fun connectDevice(mac: String, name: String, connect: IConnectResponse, notify: INotifyResponse) {
        if (watches.isEmpty()) watches = Watch.load()
        val found = watches.firstOrNull { it.mac.equals(mac, ignoreCase = true) && it.inReach }
        later {
            if (found == null) {
                connect.connectState(Constants.REQUEST_FAILED, null, false)
                return@later
            }
            watch = found
            connect.connectState(Constants.REQUEST_SUCCESS, null, false)
            notify.notifyState(0)
            statusListeners[found.mac].orEmpty().forEach { it.onConnectStatusChanged(found.mac, 2) }
        }
    }

    fun registerConnectStatusListener(mac: String, listener: IABleConnectStatusListener) {
        statusListeners.getOrPut(mac) { mutableListOf() } += listener
    }

    fun disconnectWatch(write: IBleWriteResponse) {
        val w = watch ?: return
        watch = null
        isPasswordConfirmBack = false
        later {
            write.onResponse(Constants.REQUEST_SUCCESS)
            statusListeners[w.mac].orEmpty().toList().forEach { it.onConnectStatusChanged(w.mac, 0) }
        }
    }

    fun isDeviceConnected(mac: String) = watch?.mac.equals(mac, ignoreCase = true)

    fun getConnectStatus(mac: String) = if (isDeviceConnected(mac)) 2 else 0

    fun setDeviceShowConfirm(show: Boolean) {
        showConfirm = show
    }

    fun confirmDevicePwd(
        write: IBleWriteResponse, pwdListener: IPwdDataListener, functionListener: IDeviceFuctionDataListener,
        socialListener: ISocialMsgDataListener, customListener: ICustomSettingDataListener, pwd: String, is24h: Boolean
    ) {
        val w = watch
        if (w == null || w.password != pwd) {
            later { pwdListener.onConnectionConfirmTimeout() }
            return
        }
        isPasswordConfirmBack = true
        val caps = w.capabilities
        vpDeviceSP.deviceNumber = w.json.optString("deviceNumber")
        vpDeviceSP.testVersion = w.json.optString("deviceTestVersion")
        VpSpSaveUtil.prefs(mContext).edit()
            .putBoolean(VpSpSaveUtil.MINI_CHECKUP, caps.optBoolean("miniCheckup"))
            .putBoolean(VpSpSaveUtil.BODY_COMPONENT, caps.optBoolean("bodyComponent"))
            .putBoolean(VpSpSaveUtil.BLOOD_COMPONENT, caps.optBoolean("bloodComponent"))
            .putBoolean(VpSpSaveUtil.ECG_MULTI_DIAGNOSES, caps.optBoolean("ecgMultiDiagnoses"))
            .putBoolean(VpSpSaveUtil.SOS_CONTACT, caps.optBoolean("sosContact"))
            .putInt(VpSpSaveUtil.ECG_TYPE, caps.optInt("ecgType"))
            .putString(VpSpSaveUtil.DEVICE_NAME, w.name)
            .apply()
        val fn = w.json.optJSONObject("functions") ?: JSONObject()
        later {
            ack(write)
            pwdListener.onPwdDataChange(PwdData(w.json.optString("deviceVersion"), w.json.optString("deviceTestVersion"), w.json.optInt("deviceNumber")))
            functionListener.onFunctionSupportDataChange(
                FunctionDeviceSupportData(
                    w.json.optInt("watchDay", 3), w.status(fn, "autoMeasure"), w.status(fn, "heartDetect"), w.status(fn, "spo2H"),
                    w.status(fn, "bp"), w.status(fn, "hrvFunction"), w.status(fn, "ecg"), w.status(fn, "textAlarm"), w.status(fn, "alarm2"),
                    caps.optInt("originProtocol", 3), caps.optInt("ecgType"), caps.optInt("contactMsgLength", 20), caps.optInt("allMsgLength", 60)
                )
            )
            socialListener.onSocialMsgSupportDataChange(w.socialMsg)
            customListener.OnSettingDataChange(w.customSetting)
        }
    }

    // ---- settings

    fun syncPersonInfo(write: IBleWriteResponse, listener: IPersonInfoDataListener, data: PersonInfoData) {
        watch?.person = data
        ack(write)
        later { listener.OnPersoninfoDataChange(if (watch != null) EOprateStauts.SETTING_SUCCESS else EOprateStauts.SETTING_FAIL) }
    }

    fun settingSocialMsg(write: IBleWriteResponse, listener: ISocialMsgDataListener, data: FunctionSocailMsgData) {
        val w = watch ?: run { ack(write); return }
        w.socialMsg = data
        ack(write)
        later { listener.onSocialMsgSupportDataChange(data) }
    }

    fun sendSocialMsgContent(write: IBleWriteResponse, setting: ContentSocailSetting) {
        watch?.messages?.add(setting.title to setting.content)
        ack(write)
    }

    fun readCustomSetting(write: IBleWriteResponse, listener: ICustomSettingDataListener) {
        val w = watch ?: return
        later { listener.OnSettingDataChange(w.customSetting) }
    }

    fun changeCustomSetting(write: IBleWriteResponse, listener: ICustomSettingDataListener, setting: CustomSetting) {
        val w = watch ?: return
        w.customSetting = setting
        ack(write)
        later { listener.OnSettingDataChange(setting) }
    }

    fun settingTime(write: IBleWriteResponse, listener: IResponseListener, setting: DeviceTimeSetting) {
        val w = watch ?: return
        w.clock = setting
        later { listener.response(Constants.REQUEST_SUCCESS) }
    }

    /** Through HealthAlarmOperate: the watch answers its frame, and the operate's reply reaches [listener]. */
    fun settingHeartWarning(write: IBleWriteResponse, listener: IHeartWaringDataListener, setting: HeartWaringSetting) {
        val w = watch ?: return
        healthAlarm.setHeartWaringSetting(client, w.mac, write, setting, listener)
    }

    fun addTextAlarm(write: IBleWriteResponse, listener: ITextAlarmDataListener, setting: TextAlarm2Setting) {
        val w = watch ?: return
        w.alarms += setting
        later { listener.onAlarmDataChangeListListener(TextAlarmData(EOprateStauts.SETTING_SUCCESS, w.alarms.size)) }
    }

    fun addAlarm2(write: IBleWriteResponse, listener: IAlarm2DataListListener, setting: Alarm2Setting) {
        val w = watch ?: return
        w.alarms += setting
        later { listener.onAlarmDataChangeListListener(AlarmData2(EOprateStauts.SETTING_SUCCESS, w.alarms.size)) }
    }

    fun settingNightTurnWriste(write: IBleWriteResponse, listener: INightTurnWristeDataListener, open: Boolean) {
        val w = watch ?: return
        w.nightTurnWrist = open
        later { listener.onNightTurnWristeDataChange(NightTurnWristeData(EOprateStauts.SETTING_SUCCESS, open)) }
    }

    fun settingDeviceLanguage(write: IBleWriteResponse, listener: ILanguageDataListener, language: ELanguage) {
        val w = watch ?: return
        w.language = language
        later { listener.onLanguageDataChange(LanguageData(EOprateStauts.SETTING_SUCCESS, language)) }
    }

    fun settingFindDevice(write: IBleWriteResponse, listener: IFindDeviceDatalistener, find: Boolean) {
        val w = watch ?: return
        w.finding = find
        later { listener.onFindDevice(FindDeviceData(EOprateStauts.SETTING_SUCCESS, find)) }
    }

    fun settingSpo2hAutoDetect(write: IBleWriteResponse, listener: IAllSetDataListener, setting: AllSetSetting) {
        val w = watch ?: return
        if (setting.type == EAllSetType.SPO2H_NIGHT_AUTO_DETECT) w.spo2NightAutoDetect = setting.open == 1
        later { listener.onAllSetDataChangeListener(AllSetData(EOprateStauts.SETTING_SUCCESS, w.spo2NightAutoDetect)) }
    }

    fun readAutoMeasureSettingData(write: IBleWriteResponse, listener: IAutoMeasureSettingDataListener) {
        val w = watch ?: run { later { listener.onSettingDataChangeFail() }; return }
        later { listener.onSettingDataChange(ArrayList(w.autoMeasure)) }
    }

    fun setAutoMeasureSettingData(write: IBleWriteResponse, data: AutoMeasureData, listener: IAutoMeasureSettingDataListener) {
        val w = watch ?: run { later { listener.onSettingDataChangeFail() }; return }
        val i = w.autoMeasure.indexOfFirst { it.funType == data.funType }
        if (i < 0) run { later { listener.onSettingDataChangeFail() }; return }
        w.autoMeasure[i] = data
        later { listener.onSettingDataChangeSuccess() }
    }

    // ---- QH15 (through QH15CustomProtocol)

    fun setQH15HealthData(data: QH15HealthData, write: IBleWriteResponse, listener: IQH15HealthDataOptListener) {
        val w = watch ?: return
        QH15CustomProtocol.instance.setHealthListener(listener)
        QH15CustomProtocol.instance.sendHealthData(client, w.mac, write, data)
    }

    fun setQH15ComplianceEvent(type: EQH15ComplianceType, write: IBleWriteResponse, listener: IQH15HealthDataOptListener) {
        val w = watch ?: return
        QH15CustomProtocol.instance.setHealthListener(listener)
        QH15CustomProtocol.instance.setComplianceAlert(client, w.mac, write, type)
    }

    // ---- live values

    fun readSportStep(write: IBleWriteResponse, listener: ISportDataListener) {
        val w = watch ?: return
        later { listener.onSportDataChange(SportData(w.live.optInt("steps"), w.live.optDouble("kcal", 0.0))) }
    }

    /** A detecting update, then the watch's reading after a second (or a wear error when it is not worn). */
    fun startDetectHeart(write: IBleWriteResponse, listener: IHeartDataListener) {
        val w = watch ?: return
        detecting = true
        later { listener.onDataChange(HeartData(0, EHeartStatus.STATE_HEART_DETECT)) }
        main.postDelayed({
            if (!detecting) return@postDelayed
            if (w.live.optBoolean("worn", true)) listener.onDataChange(HeartData(w.live.optInt("heart"), EHeartStatus.STATE_HEART_NORMAL))
            else listener.onDataChange(HeartData(0, EHeartStatus.STATE_HEART_WEAR_ERROR))
        }, 1000)
    }

    fun stopDetectHeart(write: IBleWriteResponse) {
        detecting = false
    }

    /** The watch's blood-oxygen reading, every second until stopped. */
    fun startDetectSPO2H(write: IBleWriteResponse, listener: ISpo2hDataListener) {
        val w = watch ?: return
        detecting = true
        main.postDelayed(object : Runnable {
            override fun run() {
                if (!detecting) return
                listener.onSpO2HADataChange(Spo2hData(w.live.optInt("spo2")))
                main.postDelayed(this, 1000)
            }
        }, 1000)
    }

    fun stopDetectSPO2H(write: IBleWriteResponse, listener: ISpo2hDataListener) {
        detecting = false
    }

    // ---- stored records

    private fun fiveMinute(days: Int) = read("fiveMinute", days) {
        OriginData3(time(it), ints(it.optJSONArray("heart")).lastOrNull() ?: 0, ints(it.optJSONArray("heart")), ints(it.optJSONArray("resp")),
            it.optInt("steps"), it.optInt("high"), it.optInt("low"), f(it, "met"), it.optInt("stress"), f(it, "glucose"))
    }

    private fun halfHour(days: Int) = read("halfHour", days) {
        OriginHalfHourData(time(it), ints(it.optJSONArray("resp")).toList(), ints(it.optJSONArray("cardiacLoad")).toList())
    }

    private fun spo2(days: Int) = read("spo2", days) {
        Spo2hOriginData(time(it), it.optInt("oxygen"), it.optInt("cardiacLoad"), it.optInt("hrv"), it.optInt("resp"))
    }

    private fun hrv(days: Int) = read("hrv", days) { HRVOriginData(time(it), it.optInt("hrv"), 1, ints(it.optJSONArray("rr"))) }

    fun readOriginData(write: IBleWriteResponse, listener: IOriginProgressListener, days: Int) {
        watch ?: return
        val spo2 = spo2(days)
        val five = fiveMinute(days).map { r -> OriginData(r.getmTime(), r.rateValue, r.stepValue, spo2.filter { it.getmTime() == r.getmTime() }.map { it.oxygenValue }) }
        later {
            listener.onOriginFiveMinuteDataChange(five)
            listener.onOriginHalfHourDataChange(halfHour(days))
            listener.onOriginHRVOriginDataChange(hrv(days).map { OriginHRVData(it.getmTime(), listOf(it.hrvValue)) })
            listener.onOriginFetchProgress(1f)
            listener.onOriginFetchFinished(true)
        }
    }

    /** Day by day, as the watch sends them: five-minute, half-hour, HRV and SpO2 records, with progress. */
    fun readOriginData(write: IBleWriteResponse, listener: IOriginData3Listener, days: Int) {
        val w = watch ?: return
        later {
            val five = fiveMinute(days)
            val half = halfHour(days)
            val hrv = hrv(days)
            val spo2 = spo2(days)
            for (day in 0 until days) {
                val date = w.time(JSONObject().put("time", "00:00"), dayBack = day)
                listener.onReadOriginProgressDetail(day, String.format("%04d-%02d-%02d", date.year, date.month, date.day), 1, 1)
                fun <T> ofDay(list: List<T>, time: (T) -> TimeData) = list.filter { time(it).day == date.day && time(it).month == date.month }
                listener.onOriginFiveMinuteListDataChange(ofDay(five) { it.getmTime() })
                ofDay(half) { it.getmTime() }.forEach { listener.onOriginHalfHourDataChange(it) }
                listener.onOriginHRVOriginListDataChange(ofDay(hrv) { it.getmTime() })
                listener.onOriginSpo2OriginListDataChange(ofDay(spo2) { it.getmTime() })
                listener.onReadOriginProgress((day + 1f) / days)
            }
            listener.onReadOriginComplete()
        }
    }

    fun readSleepData(write: IBleWriteResponse, listener: ISleepDataListener, days: Int) {
        val w = watch ?: return
        val nights = read("sleep", days) {
            val up = time(it, "up")
            val down = time(it, "down", it.optInt("day") + if (it.getString("down") > it.getString("up")) 1 else 0)
            SleepData(String.format("%04d-%02d-%02d", up.year, up.month, up.day), down, up,
                it.optInt("all"), it.optInt("deep"), it.optInt("light"), it.optInt("quality"))
        }
        later {
            nights.forEachIndexed { i, s ->
                listener.onSleepDataChange(s.date, s)
                listener.onSleepProgressDetail(s.date, i + 1)
                listener.onSleepProgress((i + 1f) / nights.size)
            }
            listener.onReadSleepComplete()
        }
    }

    fun readTemptureDataBySetting(write: IBleWriteResponse, listener: ITemptureDataListener, setting: ReadOriginSetting) {
        watch ?: return
        val temps = read("temperature", setting.watchDay) { TemptureData(time(it), f(it, "temp"), f(it, "base")) }
        later {
            listener.onTemptureDataListDataChange(temps)
            listener.readDataOriginFinish(temps.map { TemptureDetectData(it.getmTime(), it.tempture, it.baseTempture) })
            listener.onReadOriginProgress(1f)
            listener.onReadOriginComplete()
        }
    }

    fun readDeviceManualData(
        write: IBleWriteResponse, startSec: Long, types: List<DeviceManualDataType>, types2: List<DeviceManualDataType>,
        listener: IDeviceManualDetectDataListener
    ) {
        watch ?: run { later { listener.readManualDeviceDetectDataFail("not connected") }; return }
        val found = types.distinct().associateWith { type ->
            when (type) {
                DeviceManualDataType.MINI_CHECKUP -> read("oneStep") {
                    ManualDetectData(MiniCheckupManualData(epochSec(it), it.optInt("heart"), it.optInt("oxygen"), it.optInt("high"), it.optInt("low"),
                        f(it, "temp"), f(it, "base"), it.optInt("stress"), it.optInt("emotion"), it.optInt("fatigue"), f(it, "glucose"),
                        it.optInt("hrv"), it.optInt("glucoseRisk")), null)
                }.filter { it.miniCheckupData.timeStamp >= startSec }
                DeviceManualDataType.BLOOD_COMPOSITION -> read("bloodComponent") {
                    ManualDetectData(null, BloodComponentManualData(epochSec(it).toInt(), f(it, "uricAcid"), f(it, "tCHO"), f(it, "tAG"), f(it, "hDL"), f(it, "lDL")))
                }.filter { it.bloodComponentData.timeStamp >= startSec }
                else -> emptyList()
            }
        }
        later {
            found.forEach { (type, list) -> listener.readManualDeviceDetectDataList(type, list) }
            listener.readManualDeviceDetectDataFinish()
        }
    }

    fun readECGData(write: BleWriteResponse, time: TimeData, type: EEcgDataType, listener: IECGReadDataListener) {
        val w = watch ?: return
        val diagnoses = read("ecg") {
            EcgDiagnosis(time(it), it.optInt("heart"), it.optInt("hrv"), it.optInt("qt"), it.optInt("duration"), it.optInt("frequency"),
                ints(it.optJSONArray("signal")), it.optInt("resp"), it.optInt("stress"), it.optInt("fatigue"), it.optInt("qrs"), it.optInt("pwv"),
                it.optInt("st"), it.optInt("sdnn"), it.optInt("rmssd"), it.optInt("arrhythmiaRisk"), it.optInt("myocarditisRisk"),
                it.optInt("coronaryRisk"), it.optInt("arteriosclerosisRisk"))
        }
        later {
            if (w.capabilities.optBoolean("ecgMultiDiagnoses")) listener.readDiagnosisDataFinish(diagnoses)
            listener.readDataFinish(diagnoses.map {
                EcgDetectResult(it.timeBean, it.heartRate, it.hrv, it.qtTime, it.duration, it.frequency, it.filterSignals)
            })
        }
    }

    private fun bodyComponents() = read("bodyComponent") {
        BodyComponent(it.optInt("scaleId", 1), time(it), f(it, "bmi"), f(it, "bodyFatRate"), f(it, "fatRate"), f(it, "subcutaneousFat"),
            f(it, "muscleRate"), f(it, "muscleMass"), f(it, "skeletalMuscleRate"), f(it, "ffm"), f(it, "bodyWater"), f(it, "waterContent"),
            f(it, "boneMass"), f(it, "proteinProportion"), f(it, "proteinMass"), f(it, "basalMetabolicRate"))
    }

    fun readBodyComponentId(write: BleWriteResponse, listener: IBodyComponentReadIdListener) {
        watch ?: return
        val ids = bodyComponents().mapIndexed { i, _ -> i + 1 }
        later { listener.readIdFinish(ArrayList(ids)) }
    }

    fun readBodyComponentData(write: BleWriteResponse, listener: IBodyComponentReadDataListener) {
        watch ?: run { later { listener.readDataFail() }; return }
        val list = bodyComponents()
        later {
            listener.readDataFinish(ArrayList(list))
            listener.readBodyComponentDataFinish(list)
        }
    }

    /** The BLE link: what the operates write reaches the watch; what the watch answers goes to the operate of its header. */
    private fun link(context: Context) {
        client = BluetoothClient(context)
        client.setPeer { _, _, _, frame -> watch?.onFrame(frame) { reply -> main.post { client.onPeerNotify(ProfileConstants.serviceUuid, ProfileConstants.characteristicUuid, reply) } } }
        client.notify("", ProfileConstants.serviceUuid, ProfileConstants.characteristicUuid, object : BleNotifyResponse {
            override fun onNotify(service: UUID, character: UUID, value: ByteArray) {
                when (value[0].toInt() and 0xFF) {
                    0xAC -> healthAlarm.handler(value)
                    0x02 -> QH15CustomProtocol.instance.handler(value)
                }
            }

            override fun onResponse(code: Int) = Unit
        })
    }

    companion object {
        private val instance = VPOperateManager()

        @JvmStatic
        var isPasswordConfirmBack = false

        @JvmStatic
        var isFirstGetBDReport = true

        @JvmStatic
        lateinit var mContext: Context

        @JvmStatic
        fun getInstance() = instance

        @JvmStatic
        fun getMangerInstance(context: Context): VPOperateManager {
            // a new application (process) starts with no watch connected
            if (!::mContext.isInitialized || mContext !== context.applicationContext) {
                mContext = context.applicationContext
                instance.watch = null
                instance.statusListeners.clear()
                isPasswordConfirmBack = false
                instance.link(mContext)
                instance.healthAlarm.setContext(mContext)
                QH15CustomProtocol.instance.setContext(mContext)
            }
            return instance
        }
    }
}
