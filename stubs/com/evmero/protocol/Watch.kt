/*
 * Stand-in for the watch itself (a device, not rebuilt): its identity, functions, settings, live values and
 * stored records come from a JSON watch file (-Dwatch.file=..., default stubs/watch.json; format in the README).
 * Setting writes change its state. On the BLE link it answers the frames of the operates the manager drives
 * for real (heart-rate warning 0xAC, QH15 0x02 0x05) with the reply frames their handlers parse.
 */
package com.evmero.protocol

import com.evmero.protocol.model.datas.AutoMeasureData
import com.evmero.protocol.model.datas.FunctionSocailMsgData
import com.evmero.protocol.model.datas.TimeData
import com.evmero.protocol.model.enums.EAutoMeasureType
import com.evmero.protocol.model.enums.EFunctionStatus
import com.evmero.protocol.model.enums.ELanguage
import com.evmero.protocol.model.enums.ETemperatureUnit
import com.evmero.protocol.model.settings.CustomSettingData
import com.evmero.protocol.model.settings.HeartWaringSetting
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Calendar

class Watch(val json: JSONObject) {
    val mac: String = json.getString("mac")
    val name: String = json.optString("name", "")
    val rssi: Int = json.optInt("rssi", -60)
    val password: String = json.optString("password", "0000")
    val capabilities: JSONObject = json.optJSONObject("capabilities") ?: JSONObject()
    val live: JSONObject = json.optJSONObject("live") ?: JSONObject()
    private val records: JSONObject = json.optJSONObject("records") ?: JSONObject()
    private val settings: JSONObject = json.optJSONObject("settings") ?: JSONObject()

    // ---- state that setting writes change
    var customSetting: CustomSettingData = object : CustomSettingData() {
        init {
            haveMetricSystem = true
            metricSystemValue = settings.optBoolean("metric", true)
            is24Hour = settings.optBoolean("is24Hour", true)
            autoHeartDetect = status(settings, "autoHeartDetect")
            autoBpDetect = status(settings, "autoBpDetect")
            temperatureUnit = ETemperatureUnit.valueOf(settings.optString("temperatureUnit", "CELSIUS"))
        }
    }
    var socialMsg: FunctionSocailMsgData = FunctionSocailMsgData().apply {
        val s = json.optJSONObject("social") ?: JSONObject()
        phone = status(s, "phone"); msg = status(s, "msg"); wechat = status(s, "wechat"); qq = status(s, "qq")
        facebook = status(s, "facebook"); twitter = status(s, "twitter"); whats = status(s, "whats"); line = status(s, "line")
        instagram = status(s, "instagram"); other = status(s, "other"); messenger = status(s, "messenger"); telegram = status(s, "telegram")
    }
    var heartWarning: HeartWaringSetting? = null
    var language: ELanguage = ELanguage.valueOf(settings.optString("language", "ENGLISH"))
    var nightTurnWrist: Boolean = settings.optBoolean("nightTurnWrist", false)
    var spo2NightAutoDetect: Boolean = settings.optBoolean("spo2NightAutoDetect", false)
    var finding = false
    /** Out of the phone's reach the watch can't be connected. */
    var inReach = true
    var person: Any? = null
    var clock: Any? = null
    val alarms = mutableListOf<Any>()
    /** Notifications shown on the watch: (title, content). */
    val messages = mutableListOf<Pair<String, String>>()
    /** The encoded QH15 health card sets the watch received, and its compliance events. */
    val healthData = mutableListOf<ByteArray>()
    val complianceEvents = mutableListOf<Int>()
    val autoMeasure: MutableList<AutoMeasureData> = records("autoMeasure", settings).map { a ->
        AutoMeasureData().apply {
            funType = EAutoMeasureType.valueOf(a.getString("type"))
            isSwitchOpen = a.optBoolean("open")
            measureInterval = a.optInt("interval", 30)
            stepUnit = a.optInt("stepUnit", 5)
            isSlotModify = true
            isIntervalModify = true
            supportStartMinute = 0
            supportEndMinute = 1440
            currentStartMinute = a.optInt("start", 0)
            currentEndMinute = a.optInt("end", 1440)
        }
    }.toMutableList()

    fun status(o: JSONObject, key: String): EFunctionStatus = EFunctionStatus.valueOf(o.optString(key, "UNSUPPORT"))

    /** The stored records of [kind] kept within the last [days] days ("day" 0 is today). */
    fun records(kind: String, days: Int = Int.MAX_VALUE): List<JSONObject> = records(kind, records).filter { it.optInt("day") < days }

    private fun records(kind: String, from: JSONObject): List<JSONObject> {
        val a = from.optJSONArray(kind) ?: JSONArray()
        return (0 until a.length()).map { a.getJSONObject(it) }
    }

    /** The local time of a record: its "day" back from today at "HH:mm" ([key]). */
    fun time(r: JSONObject, key: String = "time", dayBack: Int = r.optInt("day")): TimeData {
        val (h, m) = r.getString(key).split(":").map { it.toInt() }
        val c = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -dayBack) }
        return TimeData(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), h, m)
    }

    fun epochSec(r: JSONObject): Long = time(r).timestampSeconds.toLong()

    /** The advertising record: manufacturer data F8 F8 followed by the MAC, lowest byte first. */
    fun scanRecord(): ByteArray {
        val macBytes = json.optString("advertMac", mac).split(":").map { it.toInt(16).toByte() }.reversed()
        return byteArrayOf(9, 0xFF.toByte(), 0xF8.toByte(), 0xF8.toByte()) + macBytes
    }

    private val qh15Packets = mutableListOf<ByteArray>()

    /** A frame the phone wrote; the answer, if the watch gives one, goes back through [reply]. */
    fun onFrame(frame: ByteArray, reply: (ByteArray) -> Unit) {
        val b = frame.map { it.toInt() and 0xFF }
        when {
            // heart-rate warning: AC high low open, heart-rate type → result 1, operation, open flag, heart-rate type
            b[0] == 0xAC && b[3] != 2 && b[4] == 0 -> {
                heartWarning = HeartWaringSetting(b[1], b[2], b[3] == 1)
                reply(byteArrayOf(0xAC.toByte(), frame[1], frame[2], 1, frame[3], frame[3], 0))
            }
            // QH15 settings: a compliance event, or the packets of a health card set
            b[0] == 0x02 && b[1] == 0x05 && b[4] == 0x03 -> {
                if (b[2] == 1) qh15Packets.clear()
                if (b.size > 9 && b[7] == 0x56) {
                    complianceEvents += b[9]
                } else {
                    qh15Packets += frame.copyOfRange(5, frame.size)
                    if (b[2] != b[3]) return
                    healthData += qh15Packets.reduce { a, c -> a + c }
                }
                reply(byteArrayOf(0x02, 0x05, 0x01, 0x01, 0x03, 0x00, 0x00, 0x00))
            }
        }
    }

    companion object {
        /** The watches of the watch file. */
        fun load(): List<Watch> {
            val file = File(System.getProperty("watch.file", "stubs/watch.json"))
            val a = JSONObject(file.readText()).getJSONArray("watches")
            return (0 until a.length()).map { Watch(a.getJSONObject(it)) }
        }
    }
}
