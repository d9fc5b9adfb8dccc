/*
 * Builds fixed-layout command frames for a connected BLE device, sends them through the inherited
 * send path, and parses the device's replies for three features: the spo2h24Hour auto-detect
 * switch, TCM value exchange, and health-data reads and settings. Each overridden request method
 * calls its superclass first and then sends one or more frames; large payloads are split into
 * numbered packets. Replies enter handler, which routes on byte 1 (0x02, 0x03 or 0x05) to a
 * matching parser. Results go out through three listener fields that must be set beforehand, or
 * those replies are dropped. The class is a singleton, so all callers share the listeners and the
 * TCM reassembly buffer.
 */
package com.evmero.protocol.operate

import android.os.SystemClock
import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.connect.response.BleWriteResponse
import com.evmero.protocol.BaseOperate
import com.evmero.protocol.VPOperateManager
import com.evmero.protocol.listener.data.ICustomProtocolStateListener
import com.evmero.protocol.listener.data.IQH15HealthDataOptListener
import com.evmero.protocol.listener.data.ITCMDataListener
import com.evmero.protocol.model.datas.AutoDetectStateData
import com.evmero.protocol.model.datas.QH15HealthData
import com.evmero.protocol.model.datas.TCMDataReport
import com.evmero.protocol.model.enums.ECustomStatus
import com.evmero.protocol.model.enums.EFunctionStatus
import com.evmero.protocol.model.enums.EQH15ComplianceType
import com.evmero.protocol.model.enums.TCMType
import com.evmero.protocol.model.settings.AutoDetectStateSetting
import com.evmero.protocol.util.ByteUtil
import com.evmero.protocol.util.HealthDataCodec
import com.evmero.protocol.util.HexUtil
import com.evmero.protocol.util.LogUtil
import kotlin.math.min

/**
 * The constructor is private, so the only instance is the one built by SingletonHolder.
 */
class QH15CustomProtocol private constructor() : BaseOperate() {
    private var stateListener: ICustomProtocolStateListener? = null
    private var healthListener: IQH15HealthDataOptListener? = null
    private var tcmListener: ITCMDataListener? = null

    // Collects the TCM payload across reply packets until the last one arrives
    private var tcmBuffer: ByteArray? = null


    /**
     * Any status other than the two supported states, UNSUPPORT included, is written as 0x00.
     */
    private fun functionStatusToByte(status: EFunctionStatus): Byte = when (status) {
        EFunctionStatus.SUPPORT_OPEN -> 0x01
        EFunctionStatus.SUPPORT_CLOSE -> 0x02
        else -> 0x00
    }

    /**
     * Codes above 0x02 become UNKONW. UNKONW and UNSUPPORT both encode to 0x00, so a round trip
     * turns UNKONW into UNSUPPORT.
     */
    private fun byteToFunctionStatus(code: Byte): EFunctionStatus = when (code.toInt()) {
        0x01 -> EFunctionStatus.SUPPORT_OPEN
        0x02 -> EFunctionStatus.SUPPORT_CLOSE
        0x00 -> EFunctionStatus.UNSUPPORT
        else -> EFunctionStatus.UNKONW
    }

    /**
     * Reads byte 2 of a reply, which echoes the operation byte of the request built below.
     */
    private fun toCustomStatus(code: Byte): ECustomStatus = when {
        code.toInt() == 0x02 -> ECustomStatus.READ_SUCCESS
        code.toInt() == 0x01 -> ECustomStatus.SETTING_SUCCESS
        else -> ECustomStatus.UNKNOW
    }

    fun setStateListener(listener: ICustomProtocolStateListener?) {
        this.stateListener = listener
    }

    /**
     * The state does not come back through response; it arrives later in handler and reaches
     * stateListener.
     */
    override fun readAutoDetectState(
        client: BluetoothClient,
        mac: String,
        response: BleWriteResponse,
    ) {
        super.readAutoDetectState(client, mac, response)
        super.send(buildReadAutoDetectCommand(), client, mac, response)
    }

    override fun setAutoDetectState(
        client: BluetoothClient,
        mac: String,
        response: BleWriteResponse?,
        raw: AutoDetectStateSetting,
    ) {
        super.setAutoDetectState(client, mac, response, raw)
        super.send(buildAutoDetectSetCommand(raw), client, mac, response)
    }

    private fun buildReadAutoDetectCommand(): ByteArray {
        // The frame is zero-padded to 20 bytes; only the first three bytes are set.
        val cmd = ByteArray(20)
        cmd[0] = (0x02).toByte()
        cmd[1] = (0x02).toByte()
        cmd[2] = (0x02).toByte()
        return cmd
    }

    private fun buildAutoDetectSetCommand(setting: AutoDetectStateSetting?): ByteArray {
        val cmd = ByteArray(20)
        cmd[0] = (0x02).toByte()
        cmd[1] = (0x02).toByte()
        cmd[2] = (0x01).toByte()
        // A null setting or a null field sends 0x00, the same byte as UNSUPPORT.
        cmd[3] = functionStatusToByte(setting?.spo2h24Hour ?: EFunctionStatus.UNSUPPORT)
        return cmd
    }

    private fun handleAutoDetectState(value: ByteArray) {
        // Set and read replies both reach the same listener method; oprateType tells them apart.
        stateListener?.onS22AutoDetectStateChangeListener(parseAutoDetectState(value))
    }

    private fun parseAutoDetectState(value: ByteArray): AutoDetectStateData {
        val status = AutoDetectStateData()
        // The operation comes from byte 2 (0x01 set, 0x02 read, as sent), the function state
        // from byte 3.
        status.oprateType = toCustomStatus(value[2])
        status.spo2h24Hour = byteToFunctionStatus(value[3])
        return status
    }

    fun setHealthListener(listener: IQH15HealthDataOptListener?){
        this.healthListener = listener
    }

    fun setTcmListener(listener: ITCMDataListener?) {
        this.tcmListener = listener
    }

    override fun readTcmData(
        client: BluetoothClient,
        mac: String,
        response: BleWriteResponse,
    ) {
        super.readTcmData(client, mac, response)
        val command = buildReadTcmCommand()
        // The command is logged before sending; the report comes back in 0x03 frames with status
        // 0x01.
        LogUtil.info(TAG, "读取中医数据：" + HexUtil.toHexString(command))
        super.send(command, client, mac, response)
    }

    override fun sendTcmData(
        client: BluetoothClient,
        mac: String,
        response: BleWriteResponse,
        data: Map<TCMType, Number>,
    ) {
        super.sendTcmData(client, mac, response, data)
        val chunked: List<ByteArray> = buildTcmChunks(data)
        // Packets go out in order with a 30 ms sleep after each one, the last included, so this
        // blocks the calling thread about 30 ms per packet.
        chunked.forEachIndexed { index, chunk ->
            LogUtil.info(TAG, "设置中医数据：第" + (index + 1) + "包=" + HexUtil.toHexString(chunk))
            send(chunk, client, mac, response)
            SystemClock.sleep(30)
        }
    }

    private fun buildReadTcmCommand(): ByteArray {
        val cmd = ByteArray(20)
        cmd[0] = 0x02
        cmd[1] = 0x03
        cmd[2] = 0x01
        cmd[3] = 0x01
        cmd[4] = 0x01
        return cmd
    }

    private fun buildTcmChunks(data: Map<TCMType, Number>): List<ByteArray> {
        // The timestamp is in seconds and is later cut to its low 32 bits by toBytes32.
        val tlv: ByteArray = buildTcmPayload(System.currentTimeMillis() / 1000, data)
        val packetSize: Int = TCM_PACKET_SIZE
        // Ceiling division. Three values give 7 + 3*5 = 22 payload bytes, so (22+12)/13 = 2
        // packets carrying 13 and 9 bytes.
        val totalPackets: Int = (tlv.size + packetSize - 1) / packetSize
        val out: MutableList<ByteArray> = ArrayList()
        for (i in 0 until totalPackets) {
            out.add(buildTcmChunk(i, totalPackets, tlv))
        }
        return out
    }

    // Frame: 0x02 0x03, packet number, packet count, 0x02, total length (little-endian), then up to 13 payload bytes
    private fun buildTcmChunk(index: Int, total: Int, data: ByteArray): ByteArray {
        // remain is the whole payload length, not what is left. Every packet repeats it in bytes 5
        // and 6, and the slice size comes from index: for 22 bytes, index 1 gives min(13, 22-13) =
        // 9.
        val remain: Int = data.size
        val chunkSize: Int = min(TCM_PACKET_SIZE, remain - index * TCM_PACKET_SIZE)
        // A 7-byte header plus up to 13 payload bytes gives at most a 20-byte frame.
        val frame: ByteArray = ByteArray(7 + chunkSize)
        frame[0] = 0x02
        frame[1] = 0x03
        frame[2] = (index + 1).toByte()
        frame[3] = total.toByte()
        frame[4] = 0x02
        frame[5] = (remain and 0xFF).toByte()
        frame[6] = ((remain shr 8) and 0xFF).toByte()
        System.arraycopy(data, index * TCM_PACKET_SIZE, frame, 7, chunkSize)
        return frame
    }

    private fun buildTcmPayload(
        timestampSec: Long,
        values: Map<TCMType, Number>
    ): ByteArray {
        // The payload starts with a type-0 record of length 4 holding the timestamp, the same
        // layout parseTcmReport reads back.
        val out: MutableList<Byte> = ArrayList()
        out.add(0x00)
        out.add(0x04)
        out.add(0x00)
        out.addAll(toBytes32(timestampSec).toList())
        // Records follow the map's iteration order.
        for ((type, value) in values) {
            // toInt drops any fractional part, and only the low 16 bits are sent, little-endian,
            // after the tag and a fixed length of 2.
            val intValue: Int = value.toInt()
            out.add(type.tag)
            out.add(0x02)
            out.add(0x00)
            out.add((intValue and 0xFF).toByte())
            out.add(((intValue shr 8) and 0xFF).toByte())
        }
        return out.toByteArray()
    }

    private fun handleTcmReply(value: ByteArray) {
        val packetIndex: Int = value[2].toInt() and 0xFF
        val packetTotal: Int = value[3].toInt() and 0xFF
        // Status 0x01 marks a data packet of a report. Status 0x02 marks the device's
        // acknowledgement of written data. Other statuses are ignored.
        val status: Byte = value[4]
        val totalLen: Int = (value[5].toInt() and 0xFF) or ((value[6].toInt() and 0xFF) shl 8)
        if (status == 0x01.toByte()) {
            LogUtil.debug(
                TAG,
                "回复数据： 第{" + packetIndex + "/" + packetTotal + "}包 = " + HexUtil.toHexString(value)
            )
            handleTcmChunk(value, packetIndex, packetTotal, totalLen)
        } else if (status == 0x02.toByte()) {
            LogUtil.debug(TAG, "设备接受完数据")
            tcmListener?.onTCMWriteSuccess()
        }
    }

    private fun handleTcmChunk(
        value: ByteArray,
        index: Int,
        total: Int,
        totalLen: Int
    ) {
        // A declared length of zero reports an empty TCMDataReport at once and leaves the buffer
        // alone.
        if (totalLen <= 0) {
            tcmListener?.onTCMDataResponse(TCMDataReport())
            return
        }
        // Packet 1 always starts a fresh buffer and discards any partial one. Packets that arrive
        // before any packet 1 find a null buffer and are dropped.
        if (index == 1) {
            tcmBuffer = ByteArray(totalLen)
        }
        val buffer: ByteArray = tcmBuffer ?: return
        // The device is assumed to use the same 13-byte slices, so packet 3 writes at offset 26.
        val offset: Int = (index - 1) * TCM_PACKET_SIZE
        val len: Int = value.size - 7
        // A slice that would pass the end of the buffer is skipped silently, and its bytes stay
        // zero.
        if (len > 0 && offset + len <= buffer.size) {
            System.arraycopy(value, 7, buffer, offset, len)
        }
        // Completion depends on the packet number alone, not on bytes received. A missing middle
        // packet leaves zeros that are still parsed.
        if (index == total) {
            tcmListener?.onTCMDataResponse(parseTcmReport(buffer))
            tcmBuffer = null
        }
    }

    // Records: type (1 byte), length (2 bytes, little-endian), value; type 0 carries the update time
    private fun parseTcmReport(value: ByteArray): TCMDataReport {
        var offset = 0
        var updateTime: Long = 0
        val values: MutableMap<TCMType, Int> = LinkedHashMap()
        // Parsing stops at an incomplete 3-byte header or at a record whose declared length
        // overruns the buffer.
        while (offset + 3 <= value.size) {
            val type: Byte = value[offset]
            val length: Int = (value[offset + 1].toInt() and 0xFF) or ((value[offset + 2].toInt() and 0xFF) shl 8)
            val dataStart: Int = offset + 3
            val next: Int = dataStart + length
            if (next > value.size) {
                break
            }
            if (type == 0x00.toByte()) {
                // A later type-0 record overwrites an earlier update time. Unknown tags and
                // too-short values are skipped, but offset still advances by the declared length.
                if (length >= 4) {
                    updateTime = readUint32(value, dataStart)
                }
            } else {
                val tcmType = TCMType.fromTag(type)
                if (tcmType != null && length >= 2) {
                    values[tcmType] = readUint16(value, dataStart)
                }
            }
            offset = next
        }
        return TCMDataReport(updateTime, values)
    }

    override fun readSteps(
        client: BluetoothClient?,
        mac: String?,
        response: BleWriteResponse?,
    ) {
        // The step count comes back as a 0x05 frame holding an 0xA0 record, which parseTlv
        // decodes.
        super.readSteps(client, mac, response)
        val command = buildReadStepsCommand()
        LogUtil.info(TAG, "QH15(PSAIM)读取计步：" + ByteUtil.toHexString(command))
        send(command, client, mac, response)
    }

    override fun readHealthDataTimestamp(
        client: BluetoothClient?,
        mac: String?,
        response: BleWriteResponse?,
    ) {
        // The reply holds an 0xA1 record, reported through onLastHealthDataTimestampRead.
        super.readHealthDataTimestamp(client, mac, response)
        val command = buildReadHealthTimestampCommand()
        LogUtil.info(TAG, "QH15(PSAIM)读取健康数据时间戳：" + ByteUtil.toHexString(command))
        send(command, client, mac, response)
    }

    override fun setComplianceAlert(
        client: BluetoothClient,
        mac: String,
        response: BleWriteResponse,
        type: EQH15ComplianceType
    ) {
        // The outcome arrives through the setting-code branch of handleSettingResult.
        super.setComplianceAlert(client, mac, response, type)
        val command = buildComplianceCommand(type)
        val hex = ByteUtil.toHexString(command)
        LogUtil.info(TAG, "QH15(PSAIM)设置达标($type)提醒事件：$hex")
        send(command, client, mac, response)
    }

    override fun sendHealthData(
        client: BluetoothClient,
        mac: String,
        response: BleWriteResponse,
        healthData: QH15HealthData
    ) {
        super.sendHealthData(client, mac, response, healthData)
        val mtu: Int = VPOperateManager.getInstance().currentMtu
        LogUtil.info(TAG, "QH15(PSAIM)发送健康数据：mtu=$mtu 数据=$$healthData")
        val encoded: ByteArray = HealthDataCodec.encode(healthData)
        // Each packet has a 5-byte header, so mtu 23 allows 18 content bytes. 40 encoded bytes
        // give count 2 and isMod 1, so 3 packets carry 18, 18 and 4 bytes.
        val perMaxCnt: Int = mtu - 5
        val count: Int = encoded.size / perMaxCnt
        val isMod: Int = if (encoded.size % perMaxCnt != 0) 1 else 0
        val total = count + isMod
        // Unlike sendTcmData, these packets are sent back to back with no pause.
        for (i in 0 until total) {
            val chunk = buildDataChunk(i, total, mtu, encoded)
            LogUtil.info(TAG, "QH15(PSAIM)发送健康数据：[" + (i + 1) + "/" + total + "] " + chunk.size + " >> 数据=" + HexUtil.toHexString(chunk))
            send(chunk, client, mac, response)
        }
    }

    override fun handler(value: ByteArray?) {
        // The superclass sees every notification first. Values of byte 1 other than the three
        // below are ignored.
        super.handler(value)
        value?.let {
            when(it[1]){
                0x02.toByte() ->{
                    handleAutoDetectState(it)
                }
                0x03.toByte() ->{
                    handleTcmReply(it)
                }
                0x05.toByte() ->{
                    handleSettingResult(it)
                }
            }
        }
    }

    private fun handleSettingResult(value: ByteArray) {
        LogUtil.info(
            TAG, "QH15(PSAIM) handlerData>>> "
                    + ByteUtil.toHexString(value) + "  "
                    + (if (this.healthListener != null) "监听不为空" else "监听为空")
        )
        // Byte 4 holds the command code. Both read codes go to the TLV parser. For the setting
        // code, byte 7 equal to 0x00 means success and any other value means failure.
        val commandCode: Byte = value[4]
        if (commandCode == QH15Command.readCode() || commandCode == QH15Command.readAlternateCode()) {
            handleTlvFrame(value)
        } else if (commandCode == QH15Command.settingCode()) {
            val access = value[7].toInt() == 0x00
            if (access) {
                LogUtil.info(TAG, "QH15(PSAIM) handlerData>>> 设置成功")
                this.healthListener?.onDataSettingSuccess()
            } else {
                LogUtil.info(TAG, "QH15(PSAIM) handlerData>>> 设置失败")
                this.healthListener?.onDataSettingFailed()
            }
        }
    }

    private fun handleTlvFrame(value: ByteArray) {
        if (value.size < 7) {
            return
        }
        if (value[0] != 0x02.toByte() || value[1] != 0x05.toByte()) {
            return
        }
        // The payload length is little-endian in bytes 5 and 6, and the payload starts at byte 7.
        val totalLen: Int = ((value[6].toInt() shl 8) or  (value[5].toInt() and 0xFF))
        val dataStart = 7
        // A frame whose declared length runs past its end is dropped with no callback.
        if (dataStart + totalLen > value.size) {
            return
        }
        val data = value.copyOfRange(dataStart, dataStart + totalLen)
        parseTlv(data)
    }

    // Records: type (1 byte), length (1 byte), value
    private fun parseTlv(data: ByteArray) {
        LogUtil.info(TAG, "QH15(PSAIM) 解析TLV Data=" + ByteUtil.toHexString(data))
        var offset = 0
        val length = data.size
        while (offset + 2 <= length) {
            val type = data[offset].toInt() and 0xFF
            val len = data[offset + 1].toInt() and 0xFF
            val valueStart = offset + 2
            val valueEnd = valueStart + len
            if (valueEnd > length) {
                break
            }
            val value = data.copyOfRange(valueStart, valueEnd)
            LogUtil.info(TAG, "QH15(PSAIM) 解析TLV:T=$type L=$len V=${ByteUtil.toHexString(value)}")
            when (type) {
                0xA1 -> {
                    // Values must have exactly the expected size; any other size is ignored
                    // silently.
                    if (value.size == 4) {
                        val timestamp: Long = readUint32(value, 0)
                        this.healthListener?.onLastHealthDataTimestampRead(timestamp)
                    }
                }
                0xA0 -> {
                    if (value.size == 10) {
                        val timestamp: Long = readUint32(value, 0)
                        // The timestamp is unsigned 32-bit, the steps are signed 32-bit and the
                        // distance is unsigned 16-bit, all little-endian.
                        val steps: Int = readInt32(value, 4)
                        val distance: Int = readUint16(value, 8)
                        this.healthListener?.onStepReport(timestamp, steps, distance)
                    }
                }
            }
            offset = valueEnd
        }
    }

    private fun buildReadHealthTimestampCommand(): ByteArray {
        // Header bytes 2 and 3 mark packet 1 of 1, the same positions buildDataChunk uses. Then
        // come the read code, a little-endian length of 1 and the requested tag, which matches the
        // 0xA1 case in parseTlv.
        return byteArrayOf(0x02, 0x05, 0x01, 0x01, QH15Command.readCode(), 0x01, 0x00, 0xA1.toByte())
    }

    private fun buildComplianceCommand(type: EQH15ComplianceType): ByteArray {
        // The length field here is 3, little-endian, covering the three trailing bytes, the last
        // of which is the compliance type's tag.
        return byteArrayOf(0x02, 0x05, 0x01, 0x01, QH15Command.settingCode(), 0x03, 0x00, 0x56, 0x01, type.tag)
    }

    private fun buildReadStepsCommand(): ByteArray {
        return byteArrayOf(0x02, 0x05, 0x01, 0x01, QH15Command.readCode(), 0x01, 0x00, 0xA0.toByte())
    }

    /**
     * Unlike TCM frames, this header has no length field; the packet ends where the content does.
     */
    private fun buildDataChunk(index: Int, total: Int, mtu: Int, data: ByteArray): ByteArray {
        val maxContent: Int = mtu - 5
        val start = index * maxContent
        // The last packet takes whatever is left, so its content can be shorter than maxContent.
        val end = min(start + maxContent, data.size)
        val content = data.copyOfRange(start, end)
        val packet = ByteArray(5 + content.size)
        packet[0] = 0x02
        packet[1] = 0x05
        packet[2] = (index + 1).toByte()
        packet[3] = total.toByte()
        packet[4] = QH15Command.settingCode()
        content.copyInto(packet, 5)
        return packet
    }

    /**
     * Little-endian, with a result from 0 to 65535.
     */
    private fun readUint16(data: ByteArray, offset: Int): Int {
        return (data[offset].toInt() and 0xFF) or ((data[offset + 1].toInt() and 0xFF) shl 8)
    }

    /**
     * Returns Int, so values of 2^31 and above come out negative; readUint32 uses Long to keep the
     * full unsigned range.
     */
    private fun readInt32(data: ByteArray, offset: Int): Int {
        return ((data[offset].toInt() and 0xFF)
                or ((data[offset + 1].toInt() and 0xFF) shl 8)
                or ((data[offset + 2].toInt() and 0xFF) shl 16)
                or ((data[offset + 3].toInt() and 0xFF) shl 24))
    }
    private fun readUint32(data: ByteArray, offset: Int): Long {
        return ((data[offset].toLong() and 0xFF)
                or ((data[offset + 1].toLong() and 0xFF) shl 8)
                or ((data[offset + 2].toLong() and 0xFF) shl 16)
                or ((data[offset + 3].toLong() and 0xFF) shl 24))
    }

    /**
     * Keeps only the low 32 bits, least significant byte first.
     */
    private fun toBytes32(timestampSec: Long): ByteArray {
        return byteArrayOf(
            (timestampSec and 0xFF).toByte(),
            ((timestampSec shr 8) and 0xFF).toByte(),
            ((timestampSec shr 16) and 0xFF).toByte(),
            ((timestampSec shr 24) and 0xFF).toByte(),
        )
    }


    /**
     * Built on first access to instance, because a Kotlin object is initialised lazily.
     */
    private object SingletonHolder {
        public val instance: QH15CustomProtocol = QH15CustomProtocol()
    }

    companion object {
        private const val TAG = "-客户定制APP协议-"
        /**
         * This size with the 7-byte header gives the same 20-byte frame length as the fixed
         * commands.
         */
        private const val TCM_PACKET_SIZE = 13

        public val instance: QH15CustomProtocol
            get() = SingletonHolder.instance
    }
}
