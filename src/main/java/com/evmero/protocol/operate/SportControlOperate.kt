/*
 * Builds 20-byte sport commands that start, control or query a workout, and turns the device's
 * replies into SportControlDataInfo events. Each outgoing command calls the matching super method
 * and then BaseOperate.send. Incoming frames enter handler. A frame whose second byte is 0x01 is a
 * control result. Any other frame is buffered in packets until the frame whose index equals
 * packetCount arrives. Then joinPackets strips each header and parseSportData walks the tagged
 * fields. The one shared instance keeps packetCount and packets across calls, so a round must open
 * with a frame of index 1 and its frames must be handled one after another.
 */
package com.evmero.protocol.operate

import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.connect.response.BleWriteResponse
import com.evmero.protocol.BaseOperate
import com.evmero.protocol.listener.data.IDeviceSportReportListener
import com.evmero.protocol.listener.data.ISportControlOptListener
import com.evmero.protocol.model.datas.DeviceState
import com.evmero.protocol.model.datas.GpsSignal
import com.evmero.protocol.model.datas.RunState
import com.evmero.protocol.model.datas.SportControlDataInfo
import com.evmero.protocol.model.datas.SportOpCode
import com.evmero.protocol.model.enums.ESportControlType
import com.evmero.protocol.model.enums.ESportType
import com.evmero.protocol.util.VpBleByteUtil
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 运动控制操作（多包拼接 + 字段解析）
 */
class SportControlOperate : BaseOperate() {

    /**
     * getInstance returns the single instance held by SingletonHolder, which is created the first
     * time the holder is accessed.
     */
    companion object {
        fun getInstance(): SportControlOperate = SingletonHolder.instance
    }

    private object SingletonHolder {
        val instance = SportControlOperate()
    }

    /**
     * Both listeners may be null, in which case handler skips their callbacks; the report listener
     * only hears completed rounds with command 0x03.
     */
    private var sportControlListener: ISportControlOptListener? = null
    private var sportReportListener: IDeviceSportReportListener? = null

    /**
     * 多包总包数
     *
     * 说明：如果返回数据包为多包结构，需记录总包数 N。
     * 当当前序号 i == N时，拼接所有包的有效数据。
     */
    private var packetCount: Int = 0

    /**
     * 发送指令标志位（发送运动指令后置为1）
     */
    private var controlPending: Int = 0

    /**
     * Raw frames of the current round, headers included; the list is cleared only when a frame
     * with index 1 arrives, so a finished round stays here until the next one starts.
     */
    private val packets: MutableList<ByteArray> = mutableListOf()

    override fun startSport(
        client: BluetoothClient?,
        mac: String?,
        response: BleWriteResponse,
        sportType: ESportType
    ) {
        super.startSport(client, mac, response, sportType)
        // Frame layout: byte 0 is 0xDA, byte 1 the command (0x02 = start), bytes 2-3 the sport
        // type low byte first, byte 4 an argument; the other 15 bytes stay zero.
        val data = ByteArray(20)
        data[0] = 0xDA.toByte()
        data[1] = 0x02.toByte()

        controlPending = 1

        val type = sportType.value
        // Example: a sport type of 0x0102 gives data[2] = 0x02 and data[3] = 0x01; bits above 16
        // are dropped.
        data[2] = (type and 0xFF).toByte()
        data[3] = (type shr 8 and 0xFF).toByte()
        data[4] = 0x02.toByte()

        super.send(data, client, mac, response)
    }

    fun setSportControlListener(listener: ISportControlOptListener?) {
        this.sportControlListener = listener
    }

    fun setSportReportListener(listener: IDeviceSportReportListener?) {
        this.sportReportListener = listener
    }

    override fun controlSport(
        client: BluetoothClient?,
        mac: String?,
        response: BleWriteResponse,
        controlType: ESportControlType,
        sportType: ESportType
    ) {
        super.controlSport(client, mac, response, controlType, sportType)

        val data = ByteArray(20)
        data[0] = 0xDA.toByte()
        // Command 0x01 differs from startSport only in this byte and in byte 4 carrying
        // controlType instead of the fixed 0x02.
        data[1] = 0x01.toByte()

        controlPending = 1

        val type = sportType.value
        data[2] = (type and 0xFF).toByte()
        data[3] = (type shr 8 and 0xFF).toByte()
        data[4] = controlType.getValue().toByte()

        super.send(data, client, mac, response)
    }

    override fun handler(bytes: ByteArray) {
        super.handler(bytes)

        // Bytes 1 and 2 are read with no length check, so a frame shorter than 3 bytes throws
        // IndexOutOfBoundsException.
        val cmd: Byte = bytes[1]
        val retCode: Int = bytes[2].toInt() and 0xFF
        // A control result returns right away without touching the packet buffer: retCode 0x01 is
        // success, and every other value, 0x00 included, is failure.
        if (cmd.toInt() == 0x01) {
            // 控制反馈
            if (retCode == 0x01) sportControlListener?.onSportControlOptSuccess()
            else sportControlListener?.onSportControlOptFail()
            return
        }

        val currentPacketIndex: Int = bytes[3].toInt() and 0xFF
        // Index 1 opens a round and byte 6 of that frame gives the total count N; that byte also
        // lands in the payload, because joinPackets strips only bytes 0-3.
        if (currentPacketIndex == 1) {
            // 新的一轮读取开始：记录总包数，清空缓存
            packetCount = bytes[6].toInt() and 0xFF
            packets.clear()
        }
        // Every non-control frame is kept, including repeats of an index already buffered.
        packets.add(bytes)

        // 如果序号等于总包数，说明是最后一包，可以拼接所有数据并解析
        if (currentPacketIndex == packetCount) {
            val fullData = joinPackets(packets)

            /**
             * 数据解析流程
             *
             * 【函数】解析运动数据 parseSportData(fullData)
             *
             * 输入：fullData（拼接后的多包数据）
             *
             * 输出：SportControlDataInfo 对象
             */
            val sportInfo = parseSportData(cmd, fullData)
            // Command 0x03 rounds reach both listeners with the same object, while every other
            // command reaches only the control listener.
            if (cmd.toInt() == 0x03) {
                sportControlListener?.onSportControlDataChange(sportInfo)
                sportReportListener?.onSportControlDataChange(sportInfo)
            } else {
                sportControlListener?.onSportControlDataChange(sportInfo)
            }
        }
    }

    /**
     * 多包拼接函数
     *
     * 【函数】拼接多包数据 joinPackets(packets)
     *
     * 输入：packets（多包原始数据，每包为bytes数组）
     *
     * 输出：fullData（拼接后的完整数据）
     *
     * 步骤：
     * 1. 创建空的完整数据缓存 fullData
     * 2. 对packets按序号升序排序
     * 3. 遍历每一包数据：
     *    - 跳过0~3字节
     *    - 读取第4字节起至末尾为有效数据
     *    - 将有效数据追加到 fullData 末尾
     * 4. 返回 fullData
     */
    private fun joinPackets(packets: List<ByteArray>): ByteArray {
        // Example: two 20-byte frames give 16 + 16 = 32 payload bytes, in index order whatever
        // order they arrived in.
        val fullData = mutableListOf<Byte>()
        // sortedBy is stable, so frames that share an index keep their arrival order and each
        // contributes its payload.
        packets.sortedBy { it[3].toInt() and 0xFF }.forEach { bytes ->
            fullData.addAll(bytes.slice(4 until bytes.size))
        }
        return fullData.toByteArray()
    }

    /**
     * 数据解析流程
     *
     * 【函数】解析运动数据 parseSportData(fullData)
     *
     * 输入：fullData（拼接后的多包数据）
     *
     * 输出：SportControlDataInfo 对象
     *
     * 步骤：
     * 1. 新建 info 对象
     *
     * 2. 获取数据总长度 totalLen = fullData.size
     *
     * 3. 使用缓冲区（position指针）遍历 fullData：
     *    循环条件：position < totalLen
     *
     *    3.1 读取类型 type = 当前字节，position++
     *
     *    3.2 根据 type 分支处理：
     *        - 0xA0（跳过）：跳过2字节 position+=2
     *        - 0xA1（运动类型）：跳过1字节，读取2字节 → ESportType
     *        - 0xA2（操作码）：跳过1字节，设置 con=保存值，读取操作码 → SportOpCode
     *        - 0xA3（运动状态）：跳过1字节，读取1字节 → RunState
     *        - 0xA4（设备状态）：跳过1字节，读取1字节 → DeviceState
     *        - 0xA5（运动时长）：跳过1字节，读取4字节（小端） → sportDuration
     *        - 0xA6（距离）：跳过1字节，读取4字节（小端） → distance
     *        - 0xA7（心率）：跳过1字节，读取1字节 → heartRate
     *        - 0xA8（卡路里）：跳过1字节，读取4字节（小端） → calories
     *        - 0xA9（配速）：跳过1字节，读取2字节（小端） → pace
     *        - 0xAA（速度）：跳过1字节，读取2字节（小端） → speed
     *        - 0xAB（GPS信号）：
     *            跳过第1字节
     *            第2字节 → gnssSport（值为1时为true）
     *            第3字节 → GPS信号强度 → GpsSignal 枚举
     *
     * 4. 返回 info（填充完成的运动控制数据对象）
     */
    private fun parseSportData(con: Byte, fullData: ByteArray): SportControlDataInfo {
        val info = SportControlDataInfo()
        // Each field is a tag byte, one discarded byte, then a value whose width depends on the
        // tag; the loop stops when the position reaches the end.
        val totalLen = fullData.size
        // Every read below is a single get(), so the byte order set here changes no value;
        // multi-byte values are assembled by VpBleByteUtil. A field cut off by the end of the data
        // makes get() throw BufferUnderflowException.
        val buffer = ByteBuffer.wrap(fullData).order(ByteOrder.LITTLE_ENDIAN)

        while (buffer.position() < totalLen) {
            val type = buffer.get().toInt() and 0xFF
            when (type) {
                0xA0 -> {
                    buffer.get()
                    buffer.get()
                }

                0xA1 -> {
                    buffer.get()
                    // The value arrives low byte first and is handed to twoByteToUnsignedInt high
                    // byte first; 0xA9 and 0xAA use the same order.
                    val low = buffer.get()
                    val high = buffer.get()
                    info.sportType =
                        ESportType.getSportType(VpBleByteUtil.twoByteToUnsignedInt(high, low))
                }

                0xA2 -> {
                    buffer.get()
                    // con is recorded only when an 0xA2 field is present, and it takes the command
                    // byte of the frame that completed the round.
                    info.con = con.toInt() and 0xFF
                    // An unknown opcode falls back to START, just as unknown run and device states
                    // fall back to NOT_STARTED and NORMAL below.
                    info.opCode = SportOpCode.fromValue(buffer.get().toInt() and 0xFF)
                        ?: SportOpCode.START
                }

                0xA3 -> {
                    buffer.get()
                    info.runState = RunState.fromValue(buffer.get().toInt() and 0xFF)
                        ?: RunState.NOT_STARTED
                }

                0xA4 -> {
                    buffer.get()
                    info.deviceState = DeviceState.fromValue(buffer.get().toInt() and 0xFF)
                        ?: DeviceState.NORMAL
                }

                0xA5 -> {
                    buffer.get()
                    // The whole field is 6 bytes: tag, discarded byte, then four value bytes with
                    // the least significant first; 0xA6 and 0xA8 have the same shape.
                    info.sportDuration = VpBleByteUtil.littleEndianByteArray2Int(
                        byteArrayOf(
                            buffer.get(),
                            buffer.get(),
                            buffer.get(),
                            buffer.get()
                        )
                    )
                }

                0xA6 -> {
                    buffer.get()
                    info.distance = VpBleByteUtil.littleEndianByteArray2Int(
                        byteArrayOf(
                            buffer.get(),
                            buffer.get(),
                            buffer.get(),
                            buffer.get()
                        )
                    )
                }

                0xA7 -> {
                    buffer.get()
                    info.heartRate = buffer.get().toInt() and 0xFF
                }

                0xA8 -> {
                    buffer.get()
                    info.calories = VpBleByteUtil.littleEndianByteArray2Int(
                        byteArrayOf(
                            buffer.get(),
                            buffer.get(),
                            buffer.get(),
                            buffer.get()
                        )
                    )
                }

                0xA9 -> {
                    buffer.get()
                    val low = buffer.get()
                    val high = buffer.get()
                    info.pace = VpBleByteUtil.twoByteToUnsignedInt(high, low)
                }

                0xAA -> {
                    buffer.get()
                    val low = buffer.get()
                    val high = buffer.get()
                    info.speed = VpBleByteUtil.twoByteToUnsignedInt(high, low)
                }

                0xAB -> {
                    buffer.get()
                    // The field is 4 bytes: tag, discarded byte, mode, signal; only mode 1 gives
                    // isGnssSport = true.
                    val mode = buffer.get().toInt() and 0xFF
                    val gpsSignal = buffer.get().toInt() and 0xFF
                    info.isGnssSport = mode == 1
                    // Unlike the state fields above, the signal value gets no fallback default.
                    info.gpsSignal = GpsSignal.fromValue(gpsSignal)
                }

                else -> {
                    // Only the tag itself has been consumed here, so the very next byte is read as
                    // a new tag.
                    // 未知类型直接跳过1字节
                }
            }
        }

        // If a tag appears twice, the later value overwrites the earlier one; fields whose tag
        // never appears keep the defaults of a new SportControlDataInfo.
        return info
    }

    override fun querySportStatus(
        client: BluetoothClient,
        mac: String,
        response: BleWriteResponse
    ) {
        super.querySportStatus(client, mac, response)

        // Only byte 0 (0xDA) is set, so the command byte and everything after it are zero.
        val data = ByteArray(20)
        data[0] = 0xDA.toByte()

        super.send(data, client, mac, response)
    }
}
