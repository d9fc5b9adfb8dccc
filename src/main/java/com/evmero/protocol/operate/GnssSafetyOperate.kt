/*
 * Exchanges location and safety-protection frames with the device over BLE. Every frame starts
 * with 0x8F, and the second byte picks the family: 0x08 for location request or report, 0x09 for
 * safety protection. The phone-side methods build little-endian packets and send them. handler
 * decodes frames coming from the device and routes them to the GNSS or safety listener set through
 * the setters. One shared instance, reached through the companion's instance property, holds the
 * listeners and the last start/stop choice between sending a command and receiving its reply.
 */
package com.evmero.protocol.operate

import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.connect.response.BleWriteResponse
import com.evmero.protocol.BaseOperate
import com.evmero.protocol.listener.data.IGNSSOptListener
import com.evmero.protocol.listener.data.ISafetyProtectionOptListener
import com.evmero.protocol.model.datas.GnssLocationData
import com.evmero.protocol.model.enums.EGNSSState
import com.evmero.protocol.model.enums.EGnssOptType
import com.evmero.protocol.model.enums.ESafetyProtectionState
import com.evmero.protocol.util.ByteUtil
import com.evmero.protocol.util.LogUtil
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class GnssSafetyOperate private constructor() : BaseOperate() {
    private var safetyProtectionListener: ISafetyProtectionOptListener? = null
    private var gnssOptListener: IGNSSOptListener? = null

    /**
     * Records whether the last phone-side call was start or stop. When the device later
     * acknowledges with 0x01, handler reports this flag rather than a value read from the reply.
     */
    private var isStartSafetyProtection = false
    private val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    /**
     * Request frame: 0x8F, 0x08, location type, then 0x01 for request. The other 14 of the 18
     * bytes stay zero, so a request has the same length as a report.
     */
    private fun buildLocationRequestPacket(locationType: Int): ByteArray {
        val buffer = ByteBuffer.allocate(18)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(0x8F.toByte())
        buffer.put(0x08.toByte())
        buffer.put(locationType.toByte())
        buffer.put(0x01.toByte())
        return buffer.array()
    }

    private fun buildLocationReportPacket(
        locationType: Int, locationData: GnssLocationData
    ): ByteArray {
        val buffer = ByteBuffer.allocate(18)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(0x8F.toByte())
        buffer.put(0x08.toByte())
        buffer.put(locationType.toByte())
        buffer.put(0x02.toByte())
        buffer.put(locationData.state.code)
        buffer.put(locationData.rssi.toByte())
        // Coordinates travel as degrees times 100000, truncated to Int: 116.397428 becomes
        // 11639742. parseGnssLocation divides by 100000.0, so digits past the fifth decimal are
        // lost. The frame holds 4 header bytes, state, rssi and three 4-byte ints, 18 bytes in
        // all.
        val longitude = (locationData.longitude * 100000).toInt()
        val latitude = (locationData.latitude * 100000).toInt()
        val altitude = locationData.altitude
        buffer.putInt(longitude) // 经度
        buffer.putInt(latitude) // 纬度
        buffer.putInt(altitude)
        return buffer.array()
    }

    private fun parseGnssLocation(src: ByteArray): GnssLocationData? {
        // Frames shorter than 18 bytes or lacking the 0x8F 0x08 header give null, so the
        // fixed-offset reads below stay inside the array.
        if (src.size < 18) return null
        if (src[0] != 0x8F.toByte()) return null
        if (src[1] != 0x08.toByte()) return null
        val buffer = ByteBuffer.wrap(src)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        val locationType = src[2].toInt() and 0xFF
        val opType = src[3].toInt() and 0xFF
        val gnssState = EGNSSState.getStateWithCMD(src[4])
        // The byte is signed, so a raw value above 0x7F comes out negative.
        val rssi = src[5].toInt()
        // These are absolute little-endian reads at offsets 6, 10 and 14, matching
        // buildLocationReportPacket's layout. The buffer's position plays no part.
        val longitude = buffer.getInt(6)
        val latitude = buffer.getInt(10)
        val altitude = buffer.getInt(14)
        val longitudeDouble = longitude / 100_000.0
        val latitudeDouble = latitude / 100_000.0
        // The type and operation labels are used only in the log line.
        val type = if (locationType == 0x01) {
            "GNSS运动"
        } else if (locationType == 0x02) {
            "亲情安全守护"
        } else if (locationType == 0x03) {
            "SOS紧急求助"
        } else {
            "未知"
        }
        val opt = if (opType == 0x01) {
            "请求"
        } else if (opType == 0x02) {
            "推送"
        } else {
            "未知"
        }
        val gnssLocationData =
            GnssLocationData(gnssState, rssi, longitudeDouble, latitudeDouble, altitude)
        LogUtil.info(
            LOG_TAG, "解析的GNSS数据：【$type】 - 【$opt】 -> $gnssLocationData"
        )
        return gnssLocationData
    }

    /**
     * 构建启用或停止安全守护的包
     *
     * @param enable true 启用；false 停止
     */
    private fun buildSafetyProtectionPacket(enable: Boolean): ByteArray {
        val buffer = ByteBuffer.allocate(8)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(0x8F.toByte())
        buffer.put(0x09.toByte())
        buffer.put(0x00.toByte())
        buffer.put(if (enable) 0x01.toByte() else 0x02.toByte())
        // The current time in whole seconds since the epoch fills bytes 4..7 as a little-endian
        // int, making the packet exactly 8 bytes.
        val timestamp = (System.currentTimeMillis() / 1000).toInt()
        buffer.putInt(timestamp)
        return buffer.array()
    }

    override fun startSafetyProtection(
        client: BluetoothClient, mac: String, response: BleWriteResponse
    ) {
        super.startSafetyProtection(client, mac, response)
        // Set before sending, so the device's 0x01 acknowledgement in handler reports a start.
        isStartSafetyProtection = true
        val buildSafetyProtectionPacket = buildSafetyProtectionPacket(true)
        LogUtil.info(
            LOG_TAG,
            "开启安全守护：" + ByteUtil.byteToHex(buildSafetyProtectionPacket)
        )
        send(buildSafetyProtectionPacket, client, mac, response)
    }

    override fun stopSafetyProtection(
        client: BluetoothClient, mac: String, response: BleWriteResponse
    ) {
        super.stopSafetyProtection(client, mac, response)
        isStartSafetyProtection = false
        val buildSafetyProtectionPacket = buildSafetyProtectionPacket(false)
        LogUtil.info(
            LOG_TAG,
            "结束安全守护：" + ByteUtil.byteToHex(buildSafetyProtectionPacket)
        )
        send(buildSafetyProtectionPacket, client, mac, response)
    }

    override fun sendGnssLocation(
        locationData: GnssLocationData,
        client: BluetoothClient,
        mac: String,
        response: BleWriteResponse
    ) {
        super.sendGnssLocation(locationData, client, mac, response)
        // sendGnssLocation, sendFamilyLocation and sendSosLocation differ only in this type byte,
        // which also picks the log label.
        val locationType = 0x01 //安全守护:0x02,SOS紧急求助:0x03
        val buildLocationReportPacket =
            buildLocationReportPacket(locationType, locationData)
        LogUtil.info(
            LOG_TAG,
            "【" + describeGnssLocationType(locationType) + "：推送位置信息】：" + ByteUtil.byteToHex(
                buildLocationReportPacket
            )
        )
        send(buildLocationReportPacket, client, mac, response)
    }

    override fun sendFamilyLocation(
        locationData: GnssLocationData, client: BluetoothClient,
        mac: String,
        response: BleWriteResponse
    ) {
        super.sendFamilyLocation(locationData, client, mac, response)
        val locationType = 0x02 //安全守护:0x02,SOS紧急求助:0x03
        val buildLocationReportPacket =
            buildLocationReportPacket(locationType, locationData)
        LogUtil.info(
            LOG_TAG,
            "【" + describeGnssLocationType(locationType) + "：推送位置信息】：" + ByteUtil.byteToHex(
                buildLocationReportPacket
            )
        )
        send(buildLocationReportPacket, client, mac, response)
    }

    override fun sendSosLocation(
        locationData: GnssLocationData, client: BluetoothClient,
        mac: String,
        response: BleWriteResponse
    ) {
        super.sendSosLocation(locationData, client, mac, response)
        val locationType = 0x03 //安全守护:0x02,SOS紧急求助:0x03
        val buildLocationReportPacket =
            buildLocationReportPacket(locationType, locationData)
        LogUtil.info(
            LOG_TAG,
            "【" + describeGnssLocationType(locationType) + "：推送位置信息】：" + ByteUtil.byteToHex(
                buildLocationReportPacket
            )
        )
        send(buildLocationReportPacket, client, mac, response)
    }

    fun requestLocation(
        optType: EGnssOptType, client: BluetoothClient,
        mac: String,
        response: BleWriteResponse
    ) {
        // optType.code becomes byte 2 of the request frame.
        val buildLocationRequestPacket = buildLocationRequestPacket(optType.code)
        LogUtil.info(
            LOG_TAG,
            "【" + optType.des + "：请求位置信息】：" + ByteUtil.byteToHex(
                buildLocationRequestPacket
            )
        )
        send(buildLocationRequestPacket, client, mac, response)
    }

    fun setGnssOptListener(gnssOptListener: IGNSSOptListener?) {
        this.gnssOptListener = gnssOptListener
    }

    fun setSafetyProtectionListener(safetyProtectionListener: ISafetyProtectionOptListener?) {
        this.safetyProtectionListener = safetyProtectionListener
    }

    override fun handler(src: ByteArray?) {
        super.handler(src)
        LogUtil.info(
            LOG_TAG,
            "GNSS运动&安全守护&SOS上报指令->：" + ByteUtil.byteToHex(src)
        )
        if (null == src) return
        // Any byte 1 other than 0x08 or 0x09 falls through to the error log below.
        val flag = src[1]
        var erroMsg = "GNSS运动&安全守护&SOS上报指令【异常】！！！"
        //GNSS 位置上报/请求
        if (flag == 0x08.toByte()) {
            val bid = src[2]
            val optType = src[3]
            val gnssLocationData = parseGnssLocation(src)
            val optTypeEnum = EGnssOptType.getTypeWithCMD(bid.toInt())
            // For a request (0x01), coordinates default to 0.0 when parseGnssLocation returned
            // null. A report (0x02) passes the parsed data to onDeviceGNSSOptReport. Other
            // operation bytes return without a callback or log.
            if (optType == 0x01.toByte()) {
                gnssOptListener?.onDeviceGNSSOptRequest(
                    optTypeEnum, gnssLocationData?.longitude ?: 0.0, gnssLocationData?.latitude ?: 0.0
                )
            } else if (optType == 0x02.toByte()) {
                gnssOptListener?.onDeviceGNSSOptReport(optTypeEnum, gnssLocationData!!)
            }
            return
            //安全守护 回复
        } else if (flag == 0x09.toByte()) {
            val opt = src[2]
            //安全守护-监听  设备下发操作
            if (opt == 0x00.toByte()) {
                val state = src[3]
                val buffer = ByteBuffer.wrap(src, 4, 4)
                buffer.order(ByteOrder.LITTLE_ENDIAN)
                // The mask reads the 4 bytes as unsigned, so raw 0xFFFFFFFF gives 4294967295
                // instead of -1. Date takes milliseconds, hence the times 1000.
                val timestamp = buffer.getInt().toLong() and 0xFFFFFFFFL
                val watchOptionIsStart = state.toInt() == 1
                LogUtil.info(
                    LOG_TAG, "设备请求" + (if (watchOptionIsStart) "开启" else "停止") + "安全守护 " + timestamp + " ：" + sdf.format(
                        Date(timestamp * 1000)
                    )
                )
                safetyProtectionListener?.onWatchSafetyProtectionOpt(
                    watchOptionIsStart, timestamp
                )
                return
            } else if (opt == 0x01.toByte()) {
                //安全守护-上报 设备返回开启是否成功
                val result = src[3]
                // Result 0x01 acknowledges the phone's last start or stop, reported through
                // isStartSafetyProtection. Any other result is mapped through
                // ESafetyProtectionState as a start error.
                if (result == 0x01.toByte()) {
                    //兼容至开始成功
                    safetyProtectionListener?.onPhoneSafetyProtectionOpt(isStartSafetyProtection)
                } else {
                    val eError = ESafetyProtectionState.getStateWithCMD(result)
                    safetyProtectionListener?.onPhoneSafetyProtectionStartError(eError)
                }
                return
            } else {
                // Only an unknown 0x09 sub-command changes the message; an unknown byte 1 keeps
                // the generic one.
                erroMsg = "安全守护上报指令【异常】！！！"
            }
        }
        LogUtil.error(
            LOG_TAG, erroMsg
        )
    }

    private fun describeGnssLocationType(locationType: Int): String {
        return when (locationType) {
            0x01 -> "GNSS运动"
            0x02 -> "亲情安全守护"
            0x03 -> "SOS紧急求助"
            0x04 -> "预留"
            else -> "未知"
        }
    }

    /**
     * Holder object: the single instance is built on first access to GnssSafetyOperate.instance,
     * through JVM class initialization.
     */
    private object InstanceHolder {
        val instance =
            GnssSafetyOperate()
    }

    companion object {
        private const val LOG_TAG = "-亲情安全守护-"

        val instance: GnssSafetyOperate
            get() = InstanceHolder.instance
    }
}
