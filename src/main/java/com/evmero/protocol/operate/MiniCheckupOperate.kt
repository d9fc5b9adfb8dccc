/*
 * Runs a "mini checkup" measurement over BLE: it sends three-byte start and stop commands and
 * turns the device's notification packets into listener callbacks. handler branches on byte 2 of
 * each packet (0x01 for in-progress reports, 0x02 for stop, finish and result reports) and then on
 * byte 3 for the sub-status. Detail results arrive as several packets, with the current index in
 * byte 4 and the total in byte 5. Those packets collect in dataPackets until the current index
 * equals the total, and then parseDetailData decodes them all at once. All callers share one
 * instance from getInstance, so the listener and the packet buffer are shared; setListener must
 * come before startTest for progress and results to be delivered.
 */
package com.evmero.protocol.operate

import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.connect.response.BleWriteResponse
import com.evmero.protocol.BaseOperate
import com.evmero.protocol.listener.IMiniCheckupOptListener
import com.evmero.protocol.model.datas.MiniCheckupBPAirPump
import com.evmero.protocol.model.datas.MiniCheckupBPPhotoelectric
import com.evmero.protocol.model.datas.MiniCheckupBasePersonalInfo
import com.evmero.protocol.model.datas.MiniCheckupBloodComponent
import com.evmero.protocol.model.datas.MiniCheckupBodyComponent
import com.evmero.protocol.model.datas.MiniCheckupDetailData
import com.evmero.protocol.model.datas.MiniCheckupResultData
import com.evmero.protocol.model.datas.MiniCheckupSkinElectricity
import com.evmero.protocol.model.enums.EMiniCheckupTestErrorCode
import com.evmero.protocol.util.ByteUtil
import com.evmero.protocol.util.FloatUtil
import com.evmero.protocol.util.HexUtil
import com.evmero.protocol.util.LogUtil
import com.evmero.protocol.util.VpBleByteUtil
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The private constructor means the only instance is the one created in SingletonHolder.
 */
class MiniCheckupOperate private constructor() : BaseOperate() {

    // 1. 监听器 - 用于通知测量状态和结果
    private var listener: IMiniCheckupOptListener? = null

    // 2. 数据包存储 - 用于重组多包数据
    private val dataPackets = mutableListOf<ByteArray>()

    // 3. 辅助函数 - 安全地从ByteBuffer中读取字节
    private fun ByteBuffer.readBytes(count: Int): ByteArray {
        // Throws IllegalArgumentException when a record's declared length is larger than what is
        // left. For example, a length of 10 with 4 bytes remaining throws, and the exception
        // leaves both parseDetailData and handler.
        require(count >= 0 && count <= remaining()) { "Requested length ($count) exceeds remaining bytes (${remaining()}) in buffer." }
        val dst = ByteArray(count)
        this.get(dst)
        return dst
    }

    /**
     * 4. 解析函数 - 解析完整的微体检详情数据
     * (按TLV规则解析，并使用readBytes进行安全读取)
     */
    private fun parseDetailData(): MiniCheckupDetailData {
        // Drops the 6-byte header (bytes 4 and 5 hold the packet index and total) and joins the
        // payloads in arrival order, so one record may span two packets. Two 20-byte packets give
        // 28 payload bytes.
        val allPayloadBytes = dataPackets.flatMap { it.drop(6) }.toByteArray()
        // Little-endian order has no effect on single-byte get() calls; each multi-byte value is
        // instead built with ByteUtil.twoBytesToInt, passing the higher-index byte first.
        val buffer = ByteBuffer.wrap(allPayloadBytes).order(ByteOrder.LITTLE_ENDIAN)
        val result = MiniCheckupDetailData()
        // A bitmask of the records found. Tags 0xA1 to 0xAD set bits 0 to 12 in order, and 0xA0
        // sets none. A payload with only heart rate and blood oxygen gives 0x0003.
        var currentFunSp = 0 // 用于同步累计 FunSp
        // These four personal-info values live outside the loop because the 0xAD body-component
        // record reuses them. If 0xAD comes before 0xA0, or 0xA0 is missing, zeros are passed in.
        var gender: Byte = 0
        var age: Byte = 0
        var height = 0
        var weight = 0

        while (buffer.hasRemaining()) {
            // The tag is masked to 0..255 so that the range check against 0xA0..0xAD compares
            // unsigned values.
            val tag = buffer.get().toInt() and 0xFF
            // 未知类型只跳过该字节，不读取长度
            if (tag < 0xA0 || tag > 0xAD) continue
            // The length is read only after a known tag. It is a single unsigned byte, so a value
            // can be at most 255 bytes long.
            val length = buffer.get().toInt() and 0xFF
            // Each branch below indexes value at fixed positions. A record shorter than its branch
            // expects (for example, 0xA0 needs 4 bytes and 0xAD needs 28) throws
            // ArrayIndexOutOfBoundsException.
            val value = buffer.readBytes(length)

            val logMessage = when (tag) {
                0xA0 -> { // 个人信息
                    // Gender and age stay as signed bytes. Height and weight are masked to 0..255,
                    // so a byte of 0xB4 gives 180 rather than -76.
                    gender = value[0]
                    age = value[1]
                    height = value[2].toInt() and 0xFF
                    weight = value[3].toInt() and 0xFF
                    val personalInfo = MiniCheckupBasePersonalInfo().apply {
                        this.setGender(gender)
                        this.setAge(age)
                        this.setHeight(height)
                        this.setWeight(weight)
                    }
                    result.setBasePersonalInfo(personalInfo)
                    "解析-0xA0 :${HexUtil.bytesToHexString(value)}, 个人信息: $personalInfo"
                }

                0xA1 -> { // 平均心率
                    currentFunSp = currentFunSp or 0x0001
                    // The heart rate is masked to unsigned, so the range is 0..255.
                    val correctedHeartRate = value[0].toInt() and 0xFF
                    result.setHeartRate(correctedHeartRate)
                    "解析-0xA1 :${HexUtil.bytesToHexString(value)}, 平均心率值: $correctedHeartRate"
                }

                0xA2 -> { // 血氧
                    currentFunSp = currentFunSp or 0x0002
                    val bloodOxygen = value[0].toInt() and 0xFF
                    result.setBloodOxygen(bloodOxygen)
                    "解析-0xA2 :${HexUtil.bytesToHexString(value)}, 血氧值: $bloodOxygen"
                }

                0xA3 -> { // 光电血压
                    currentFunSp = currentFunSp or 0x0004
                    // Systolic comes from bytes 0–1 and diastolic from bytes 2–3. The air-pump
                    // record below uses the same layout.
                    val systolic = ByteUtil.twoBytesToInt(value[1], value[0])
                    val diastolic = ByteUtil.twoBytesToInt(value[3], value[2])
                    val bp = MiniCheckupBPPhotoelectric().apply {
                        this.setSystolicBloodPressure(systolic)
                        this.setDiastolicBloodPressure(diastolic)
                    }
                    result.setBpPhotoelectric(bp)
                    "解析-0xA3 :${HexUtil.bytesToHexString(value)}, 光电血压: $bp"
                }

                0xA4 -> { // 气泵血压
                    currentFunSp = currentFunSp or 0x0008
                    val systolic = ByteUtil.twoBytesToInt(value[1], value[0])
                    val diastolic = ByteUtil.twoBytesToInt(value[3], value[2])
                    val bp = MiniCheckupBPAirPump().apply {
                        this.setSystolicBloodPressure(systolic)
                        this.setDiastolicBloodPressure(diastolic)
                    }
                    result.setBpAirPump(bp)
                    "解析-0xA4 :${HexUtil.bytesToHexString(value)}, 气泵血压: $bp"
                }

                0xA5 -> { // 血糖
                    currentFunSp = currentFunSp or 0x0010
                    val type = value[0]
                    // Byte 0 is the glucose type, and the value comes from bytes 1–2.
                    val glucoseRaw = ByteUtil.twoBytesToInt(value[2], value[1])
                    // Only the lower 13 bits are kept before dividing by 100. A raw value of
                    // 0x0226 (550) gives 5.5, and the largest possible result is 8191 / 100 =
                    // 81.91.
                    val glucose = (glucoseRaw and 0x1FFF).toFloat() / 100.0f
                    result.setBloodGlucoseType(type)
                    result.setBloodGlucose(glucose)
                    "解析-0xA5 :${HexUtil.bytesToHexString(value)}, 血糖类型: $type 血糖值:$glucose"
                }

                0xA6 -> { // 体温
                    currentFunSp = currentFunSp or 0x0020
                    // Both temperatures are in tenths of a degree: a raw value of 365 gives 36.5.
                    // Each one is then rounded to one decimal place through its string form.
                    val rawTemp = ByteUtil.twoBytesToInt(value[1], value[0]) * 1.0f / 10
                    val corrTemp = ByteUtil.twoBytesToInt(value[3], value[2]) * 1.0f / 10
                    val skinTemp = FloatUtil.roundToScale(rawTemp.toString(), 1)
                    val bodyTemp = FloatUtil.roundToScale(corrTemp.toString(), 1)
                    result.setOriginalTemperature(skinTemp)
                    result.setBodyTemperature(bodyTemp)
                    "解析-0xA6 :${HexUtil.bytesToHexString(value)}, 原始温度: $skinTemp 体温:$bodyTemp"
                }

                0xA7 -> { // 压力
                    currentFunSp = currentFunSp or 0x0040
                    val stress = value[0].toInt() and 0xFF
                    result.setStress(stress)
                    "解析-0xA7 :${HexUtil.bytesToHexString(value)}, 压力: $stress"
                }

                0xA8 -> { // 情绪
                    currentFunSp = currentFunSp or 0x0080
                    // Unlike the other single-byte readings, emotion is not masked with 0xFF; it
                    // goes through VpBleByteUtil.convertByteToSignInt instead.
                    val emotion = VpBleByteUtil.convertByteToSignInt(value[0])
                    result.setEmotion(emotion)
                    "解析-0xA8 :${HexUtil.bytesToHexString(value)}, 情绪: $emotion"
                }

                0xA9 -> { // 疲劳度
                    currentFunSp = currentFunSp or 0x0100
                    val fatigue = value[0].toInt() and 0xFF
                    result.setFatigue(fatigue)
                    "解析-0xA9 :${HexUtil.bytesToHexString(value)}, 疲劳度: $fatigue"
                }

                0xAA -> { // HRV
                    currentFunSp = currentFunSp or 0x0200
                    val hrv = value[0].toInt() and 0xFF
                    result.setHrv(hrv)
                    "解析-0xAA :${HexUtil.bytesToHexString(value)}, hrv: $hrv"
                }

                0xAB -> { // 皮电
                    currentFunSp = currentFunSp or 0x0400
                    val skinElectricity = MiniCheckupSkinElectricity().apply {
                        // The first four fields are stored as raw bytes from positions 0–3, and
                        // the cortisol value is built from bytes 4–5.
                        this.setEmotion(value[0])
                        this.setSkinMoistureContent(value[1])
                        this.setDepressionRisk(value[2])
                        this.setSympatheticActivity(value[3])
                        this.setCortisolConcentration(ByteUtil.twoBytesToInt(value[5], value[4]))
                    }
                    result.setSkinElectricity(skinElectricity)
                    "解析-0xAB :${HexUtil.bytesToHexString(value)}, 皮电: $skinElectricity"
                }

                0xAC -> { // 血液成分
                    currentFunSp = currentFunSp or 0x0800
                    val bloodComponent = MiniCheckupBloodComponent().apply {
                        // Uric acid is divided by 10, and the four lipid values from bytes 2–9 are
                        // divided by 100. A raw uric-acid value of 3250 gives 325.0.
                        this.setUricAcid(ByteUtil.twoBytesToInt(value[1], value[0]) / 10.0f)
                        this.settCHO(ByteUtil.twoBytesToInt(value[3], value[2]) / 100.0f)
                        this.settAG(ByteUtil.twoBytesToInt(value[5], value[4]) / 100.0f)
                        this.sethDL(ByteUtil.twoBytesToInt(value[7], value[6]) / 100.0f)
                        this.setlDL(ByteUtil.twoBytesToInt(value[9], value[8]) / 100.0f)
                    }
                    result.setBloodComponent(bloodComponent)
                    "解析-0xAC :${HexUtil.bytesToHexString(value)}, 血液成分: $bloodComponent"
                }

                0xAD -> { // 身体成分
                    currentFunSp = currentFunSp or 0x1000
                    // Takes the four personal-info values from 0xA0 and then fourteen two-byte
                    // values from bytes 0–27, each divided by 10.
                    val bodyComponent = MiniCheckupBodyComponent(
                        gender, age, height, weight,
                        ByteUtil.twoBytesToInt(value[1], value[0]) / 10.0f,
                        ByteUtil.twoBytesToInt(value[3], value[2]) / 10.0f,
                        ByteUtil.twoBytesToInt(value[5], value[4]) / 10.0f,
                        ByteUtil.twoBytesToInt(value[7], value[6]) / 10.0f,
                        ByteUtil.twoBytesToInt(value[9], value[8]) / 10.0f,
                        ByteUtil.twoBytesToInt(value[11], value[10]) / 10.0f,
                        ByteUtil.twoBytesToInt(value[13], value[12]) / 10.0f,
                        ByteUtil.twoBytesToInt(value[15], value[14]) / 10.0f,
                        ByteUtil.twoBytesToInt(value[17], value[16]) / 10.0f,
                        ByteUtil.twoBytesToInt(value[19], value[18]) / 10.0f,
                        ByteUtil.twoBytesToInt(value[21], value[20]) / 10.0f,
                        ByteUtil.twoBytesToInt(value[23], value[22]) / 10.0f,
                        ByteUtil.twoBytesToInt(value[25], value[24]) / 10.0f,
                        ByteUtil.twoBytesToInt(value[27], value[26]) / 10.0f
                    )
                    result.setBodyComponent(bodyComponent)
                    "解析-0xAD :${HexUtil.bytesToHexString(value)}, 身体成分: $bodyComponent"
                }
                else -> continue
            }
            // Reached only for tags in 0xA0..0xAD; bytes outside that range are skipped one at a
            // time before this point.
            LogUtil.log("-微体检-", logMessage)
        }

        // 根据最终解析的结果，同步数据
        if (result.skinElectricity != null) {
            // Runs after the loop, so the emotion from the skin-electricity record always replaces
            // any value from 0xA8, whatever order the records came in.
            result.setEmotion(result.skinElectricity.emotion)
        }
        // The bitmask is set once, at the end, so it reflects every record in the payload.
        result.setFunSp(currentFunSp)

        return result
    }

    // 5. 公开控制接口

    fun setListener(listener: IMiniCheckupOptListener?) {
        this.listener = listener
    }

    // 6. 数据处理函数

    override fun handler(data: ByteArray?) {
        // The base class handles the packet first; the branches below only log and call the
        // listener.
        super.handler(data)
        data?.let {
            LogUtil.log("-微体检-", "收到微体检数据: ${HexUtil.bytesToHexString(it)}")

            // The byte is read signed, which is fine for these small codes. Branches that read
            // indexes past the end of a short packet throw.
            when (it[2].toInt()) {
                0x01 -> {
                    when (it[3].toInt()) {
                        0x00 -> { // 微体检测量中 上报进度
                            // Progress is a signed byte passed through toInt. Values 0..127 arrive
                            // unchanged, and higher values would become negative.
                            val progress = it[4]
                            LogUtil.log("-微体检-", "微体检测量中: progress = $progress%")
                            listener?.onMiniCheckupTestProgress(
                                progress.toInt()
                            )
                        }

                        // Status codes 0x03 and 0x04 here map to the same error codes as 0x03 and
                        // 0x04 in the 0x02 branch below.
                        0x03 -> { // 微体检测量停止 → 设备正忙
                            LogUtil.log("-微体检-", "微体检测量停止，设备正忙！")
                            listener?.onMiniCheckupTestFailed(
                                EMiniCheckupTestErrorCode.DEVICE_BUSY
                            )
                        }

                        0x04 -> { // 微体检测量停止 → 设备端低电
                            LogUtil.log("-微体检-", "微体检测量停止，设备端低电！")
                            listener?.onMiniCheckupTestFailed(
                                EMiniCheckupTestErrorCode.LOW_POWER
                            )
                        }

                        else -> { // 异常标志
                            LogUtil.log("-微体检-", "微体检测量异常标志data[3] = ${it[3]}")
                        }
                    }
                }

                0x02 -> { // 停止、结束及结果的反馈
                    when (it[3].toInt()) {
                        0x00 -> { //停止
                            when (it[4].toInt()) {
                                0x0 -> {
                                    // A stop counts as successful only when byte 4 is zero; any
                                    // other value is only logged.
                                    listener?.onMiniCheckupStopSuccess()
                                }

                                else -> { // 异常标志
                                    LogUtil.log(
                                        "-微体检-",
                                        "微体检测量异常标志data[3] = 0x00, data[4] = ${it[4]}"
                                    )
                                }
                            }
                        }

                        0x01 -> { //测量完成
                            //进度=0x64
                            if (it[4].toInt() == 0x64) {
                                LogUtil.log("-微体检-", "微体检测量结束 100%")
                                // Progress 100 is sent before the result object is built from
                                // bytes 7–18. That object holds five single bytes (7–11), bytes
                                // 12–13 divided by 100, bytes 14–15 divided by 10, and bytes
                                // 16–18, so the packet needs at least 19 bytes.
                                listener?.onMiniCheckupTestProgress(100)
                                // 测量结束，解析最终结果
                                val resultData = MiniCheckupResultData(
                                    it[7], it[8], it[9], it[10], it[11],
                                    ByteUtil.twoBytesToInt(it[13], it[12]) / 100.0f,
                                    ByteUtil.twoBytesToInt(it[15], it[14]) / 10.0f,
                                    it[16], it[17], it[18]
                                )
                                LogUtil.log("-微体检-", "微体检测量结束 测量结果:$resultData")
                                listener?.onMiniCheckupSuccess(resultData)
                            } else {
                                LogUtil.log(
                                    "-微体检-",
                                    "微体检测量异常标志data[3] = 0x01, data[4] = ${it[4]}"
                                )
                            }
                        }

                        0x02 -> { // 测量停止 → 测量完成后无任何结果
                            LogUtil.log("-微体检-", "微体检测量停止，测量结束后无结果！")
                            listener?.onMiniCheckupTestFailed(
                                EMiniCheckupTestErrorCode.TEST_COMPLETE_NO_RESULT
                            )
                        }

                        0x03 -> { // 测量停止 → 设备正忙
                            LogUtil.log("-微体检-", "微体检测量停止，设备正忙！")
                            listener?.onMiniCheckupTestFailed(
                                EMiniCheckupTestErrorCode.DEVICE_BUSY
                            )
                        }

                        0x04 -> { // 测量停止 → 设备端低电
                            LogUtil.log("-微体检-", "微体检测量停止，设备端低电！")
                            listener?.onMiniCheckupTestFailed(
                                EMiniCheckupTestErrorCode.LOW_POWER
                            )
                        }

                        0x07 -> { // 具有ECG功能的导联脱落
                            LogUtil.log("-微体检-", "微体检测量停止，具有ECG功能的导联脱落！")
                            listener?.onMiniCheckupTestFailed(
                                EMiniCheckupTestErrorCode.ECG_LEAD_DETACHMENT
                            )
                        }

                        0x06 -> { //穿戴异常
                            LogUtil.log("-微体检-", "微体检测量停止，设备正忙！")
                            listener?.onMiniCheckupTestFailed(
                                EMiniCheckupTestErrorCode.WEARING_ABNORMALITY
                            )
                        }

                        0x05 -> { //测量结束，所有详情数据
                            // The index and total stay as signed bytes and are compared directly
                            // with each other.
                            val cur = it[4]
                            val total = it[5]
                            if (cur.toInt() == 0x01) {
                                // Index 1 starts a new sequence, so packets left over from an
                                // earlier sequence are discarded here.
                                dataPackets.clear()
                            }
                            dataPackets.add(it)
                            // With a total of 3, packets 1 and 2 are only stored and logged, and
                            // packet 3 triggers parsing of all three. A single packet with index 1
                            // of 1 is cleared, added and parsed in one call.
                            if (total == cur) {
                                // Any exception from readBytes or from indexing a short record
                                // leaves handler here, before the listener is called.
                                val data = parseDetailData()
                                LogUtil.log("-微体检-", "微体检测量完成！结果：$data")
                                listener?.onMiniCheckupDetailTestSuccess(data)
                            } else {
                                LogUtil.log(
                                    "-微体检-",
                                    "测量结束，上报结果[$cur / $total] : ${HexUtil.bytesToHexString(it)}"
                                )
                            }
                        }

                        else -> { // 异常标志
                            LogUtil.log("-微体检-", "微体检测量异常标志data[3] = ${it[3]}")
                        }
                    }
                }

                else -> { // 异常标志
                    LogUtil.log("-微体检-", "微体检测量异常标志data[2] = ${it[2]}")
                }
            }
        }
    }

    /**
     * 开启微体检测量
     */
    override fun startTest(
        client: BluetoothClient?,
        mac: String?,
        response: BleWriteResponse?
    ) {
        // The base class runs before the command is built and sent.
        super.startTest(client, mac, response)

        val data: ByteArray = ByteArray(3)
        // The command is 0x93 0x09 followed by an action byte: 0x01 starts and 0x02 stops. 0x93 is
        // above 127, so it needs toByte().
        data[0] = 0x93.toByte()
        data[1] = 0x09
        data[2] = 0x01

        LogUtil.log("-微体检-", "开启微体检测量：${ByteUtil.byteArrayToString(data)}")
        // The command is written with the caller's client, MAC address and response, and results
        // come back later through handler.
        send(data, client, mac, response)
    }

    /**
     * 结束微体检测量
     */
    override fun stopTest(
        client: BluetoothClient?,
        mac: String?,
        response: BleWriteResponse?
    ) {
        super.stopTest(client, mac, response)

        // This is the same command as in startTest except for the last byte.
        val data = ByteArray(3)
        data[0] = 0x93.toByte()
        data[1] = 0x09
        data[2] = 0x02

        LogUtil.log("-微体检-", "关闭微体检测量：${ByteUtil.byteArrayToString(data)}")
        send(data, client, mac, response)
    }

    // 7. 单例实现

    companion object {
        /**
         * Every call returns the same instance, so setListener on it replaces the listener for all
         * callers.
         */
        fun getInstance(): MiniCheckupOperate {
            return SingletonHolder.operate
        }
    }

    /**
     * Kotlin creates the instance once, on first access, under the JVM's class-initialization
     * lock.
     */
    private object SingletonHolder {
        val operate = MiniCheckupOperate()
    }
}
