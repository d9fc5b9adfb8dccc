/*
 * Builds the byte commands for a device's PPG module and decodes the replies that come back
 * through handler. Commands go out as short arrays starting with 0xEB, followed by an id byte
 * (0x01 switch/measure status, 0x02 raw data, 0x03 real-time transfer) and then parameters. For
 * raw data, startPpgRawRead asks for records after a timestamp. handler then gets a total count,
 * and for each group a first packet followed by numbered data packets. When the last packet
 * arrives, the packets are merged and split into per-second records, and a "continue" command asks
 * for the next group. Replies reach callers only through listeners, so the listeners must be set
 * before the matching command is sent.
 */
package com.evmero.protocol.operate

import android.content.Context
import android.util.Log
import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.connect.response.BleWriteResponse
import com.evmero.protocol.BaseOperate
import com.evmero.protocol.VPOperateManager
import com.evmero.protocol.listener.data.IPPGRawDataReadListener
import com.evmero.protocol.listener.data.IPPGRealTimeTransferOptListener
import com.evmero.protocol.listener.data.IPPGSwitchOperaterListener
import com.evmero.protocol.model.datas.PPGRawData
import com.evmero.protocol.model.datas.PPGReadData
import com.evmero.protocol.model.datas.PPGSecondData
import com.evmero.protocol.model.datas.TimeData
import com.evmero.protocol.model.enums.PPGSwitchStatus
import com.evmero.protocol.model.enums.PPGTestMode
import com.evmero.protocol.util.ByteUtil
import com.evmero.protocol.util.LogUtil
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.TimeZone

/**
 * The constructor is private, so the only instance is the one held by SingletonHolder. All
 * connection fields, listeners and buffers are therefore shared by every caller.
 */
class PpgDataOperator private constructor() : BaseOperate(){
    
    /**
     * Kotlin initializes an object on first access, so the instance is created lazily on the first
     * getInstance call.
     */
    private object SingletonHolder {
        val sInstance = PpgDataOperator()
    }
    /**
     * client, mac and bleWriteResponse are only assigned by startPpgRawRead, readPpgSwitchStatus
     * and readPpgMeasureStatus. setPpgChannelEnabled and requestNextGroup read them, so calling
     * those first throws UninitializedPropertyAccessException.
     */
    private lateinit var client: BluetoothClient
    private lateinit var mac: String
    private lateinit var bleWriteResponse: BleWriteResponse

    // === 状态管理 ===
    private var currentRawData: PPGRawData? = null

    // === 监听器 ===
    private var switchListener: IPPGSwitchOperaterListener? = null
    /**
     * Assigned only in startPpgRawRead, so raw-data callbacks go to whichever listener started the
     * latest read.
     */
    private var rawDataReadListener: IPPGRawDataReadListener? = null
    /**
     * Assigned only through setRealTimeTransferListener. Id 0x03 replies are dropped silently
     * while it is null.
     */
    private var realTimeTransferListener: IPPGRealTimeTransferOptListener? = null


    // =========================================================================
    // == 核心公共 API (单例模式)
    // =========================================================================
    companion object {
        /**
         * Returns the same instance every time, so no separate operators exist per device or
         * connection.
         */
        fun getInstance(): PpgDataOperator = SingletonHolder.sInstance
    }


    // === 数据包累积 ===
    private val rawDataPackets = mutableListOf<ByteArray>()
    /**
     * This one PPGReadData is reused across reads. A new total-count reply clears its list, and
     * the same object is handed to onPPGRawDataReadComplete.
     */
    private val rawDataResult = PPGReadData()


    /**
     * 仅对固件 Bug 版本换算时区偏差。
     *
     * 偏差 = 系统当前时区的 UTC 偏移量（秒）。
     * Bug 版见 [isBugFirmware]。
     */
    private fun getTimeZoneCompensation(): Int {
        // With a zone offset of UTC+8, offsetSec is 28800. The request timestamp gets +28800 here,
        // and each returned group timestamp gets -28800 in handler. With other firmware both
        // adjustments are 0.
        if (isBugFirmware()) {
            val offsetSec = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000
            LogUtil.logWarn("-JH58定制原始数据上报-", "固件Bug版本兼容：检测到时区偏移量为 $offsetSec 秒")
            return offsetSec
        }
        return 0
    }


    /**
     * Stores the connection and listener for later replies and the continue command, then sends
     * the request. Results arrive asynchronously in handler, under id 0x02.
     */
    public override fun startPpgRawRead(startTime: TimeData, mode: PPGTestMode,client: BluetoothClient,
                               mac: String ,
                               bleWriteResponse: BleWriteResponse, listener: IPPGRawDataReadListener
                               ) {
        super.startPpgRawRead(startTime,mode, client, mac, bleWriteResponse, listener)
        this.client = client
        this.mac = mac
        this.bleWriteResponse = bleWriteResponse
        this.rawDataReadListener = listener
        // 将时间戳（含时区补偿）转换为 4 字节 byte 数组
        val timestampBytes = ByteUtil.intToBytes(
            startTime.timestampSeconds + getTimeZoneCompensation())

        // The 7-byte request is EB 02, then the mode byte, then the 4 timestamp bytes in the order
        // ByteUtil.intToBytes returns them.
        val data = byteArrayOf(
            0xEB.toByte(), 0x02.toByte(),
            mode.value, // 参数：模式
            timestampBytes[0], timestampBytes[1], timestampBytes[2], timestampBytes[3] // 参数：4字节的时间戳
        )

        LogUtil.logInfo("-JH58定制原始数据上报-","读取PPG测量状态：读取${startTime.toFullDateTimeString()}  ${startTime.timestampSeconds} => ${ByteUtil.byte2HexForShow(timestampBytes)}之后的${mode}数据 ---> ${ByteUtil.byte2HexForShow(data)}")
        // send only queues the write. onPPGReadStart fires later, when the device answers with
        // code 0x00.
        send(data, client, mac, bleWriteResponse)
    }

    /**
     * 请求开启或停止设备的 PPG 高频实时传输。
     */
    public override fun requestRealTimeTransfer(isOpen: Boolean,client: BluetoothClient?,
                                       mac: String? ,
                                       bleWriteResponse: BleWriteResponse?) {
        // Unlike the other commands, this one does not store client, mac or bleWriteResponse. It
        // only uses the arguments for this single send.
        super.requestRealTimeTransfer(isOpen, client, mac, bleWriteResponse)
        // The value matches the handler's reading of id 0x03, where 0x02 in byte 3 means open.
        val action: Byte = if (isOpen) 0x02 else 0x01
        val data = byteArrayOf(
            0xEB.toByte(), 0x03.toByte(), // 指令: 0x03
            0x02.toByte(),                // 参数: 0x02 表示请求开启/关闭设备高频传输
            action                  // 参数: 1=关闭, 2=开启
        )

        LogUtil.logInfo("-JH58定制原始数据上报-","请求【${if (isOpen) "开启" else "停止"}】设备PPG高频实时传输--> ${ByteUtil.byte2HexForShow(data)}")
        send(data, client, mac, bleWriteResponse)
    }

    /**
     * 将一个字符串内容保存到一个新的本地文件中。
     *
     * @param context 应用的上下文。
     * @param fileName 要创建的文件的名称，例如 "my_log.txt"。
     * @param content 要写入文件的字符串内容。
     */
    private fun saveTextToFile(context: Context, fileName: String, content: String) {
        // 1. 获取一个指向应用专属外部存储的File对象引用。
        //    getExternalFilesDir(null) 会指向类似于 /sdcard/Android/data/你的包名/files/ 的目录。
        //    传入 null 作为参数，表示获取根目录。
        val targetDirectory = context.getExternalFilesDir(null)

        // getExternalFilesDir returns null when external storage is unavailable. In that case the
        // dump is skipped and parsing continues.
        if (targetDirectory == null) {
            Log.e("FileSave", "无法获取外部存储目录，请检查设备状态或存储是否可用。")
            return
        }

        // 2. 在该目录下创建要写入的目标文件
        val destinationFile = File(targetDirectory, fileName)
        Log.d("FileSave", "目标文件路径: ${destinationFile.absolutePath}")

        // writeText replaces any existing file. A later group with the same index therefore
        // overwrites the earlier dump, and only IOException is caught here.
        try {
            // 3. Kotlin 的标准文件扩展函数，极大简化了写文件操作。
            //    它会自动处理FileOutputStream、OutputStreamWriter的创建，
            //    写入内容，并自动关闭流，即使发生异常也能确保资源被释放。
            destinationFile.writeText(content)
            Log.i("FileSave", "文本已成功保存到: ${destinationFile.absolutePath}")
        } catch (e: IOException) {
            Log.e("FileSave", "保存文件失败: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * 发送 PPG 数据上报通道的开启结果。
     * @param enable true 为开启成功, false 为开启失败。
     */
    public  fun setPpgChannelEnabled(enable: Boolean) {
        // Sent under id 0x03 parameter 0x01, which is separate from the 0x02 parameter that
        // requestRealTimeTransfer uses.
        val status: Byte = if (enable) 0x01 else 0x00
        val data = byteArrayOf(
            0xEB.toByte(), 0x03.toByte(), // 指令: 0x03
            0x01.toByte(),                // 参数: 0x01 表示 PPG 上报通道开启结果
            status                 // 参数: 1=成功, 0=失败
        )
        LogUtil.logInfo("-JH58定制原始数据上报-", "发送PPG数据上报通道开启结果，发送【${if (enable) "开启成功" else "开启失败"}】指令 --> ${ByteUtil.byte2HexForShow(data)}")
        // Relies on connection fields saved by an earlier command, not on arguments.
        send(data, client, mac, bleWriteResponse)
    }

    // =========================================================================
    // ==  发送的命令（供外部调用）
    // ==  读取PPG测量状态之前，要先设置一个监听器对象，否则读取参数结果回调不过来信息
    // =========================================================================
    public override fun readPpgSwitchStatus( ppgSwitchStatus: PPGSwitchStatus,client: BluetoothClient,
                                     mac: String,
                                     bleWriteResponse: BleWriteResponse) {
        // Saves the connection so that later commands without connection arguments can reuse it.
        super.readPpgSwitchStatus(ppgSwitchStatus, client, mac, bleWriteResponse)
        this.client = client
        this.mac = mac
        this.bleWriteResponse = bleWriteResponse
        // PPG测量状态参数：EB 01 id statusValue
        // id: 0x02 (表示PPG数据的开关)
        // statusValue: 由PPGSwitchStatus的值决定
        val data = byteArrayOf(
            0xEB.toByte(), 0x01.toByte(),
            0x02.toByte(), // id: PPG数据开关的标识
            ppgSwitchStatus.value
        )

        LogUtil.logInfo("-JH58定制原始数据上报-","读取PPG测量状态：${ByteUtil.byte2HexForShow(data)}")
        send(data, client, mac, bleWriteResponse)
    }

    /**
     * Passing null detaches the listener, and later 0x03 replies are then only logged.
     */
    public fun setRealTimeTransferListener(listener: IPPGRealTimeTransferOptListener?) {
        this.realTimeTransferListener = listener
    }

    /**
     * Switch replies (id 0x01) reach onPPGSwitchStatusRead/Setting/Report only while this is
     * non-null.
     */
    public fun setSwitchListener(listener: IPPGSwitchOperaterListener?) {
        this.switchListener = listener
    }

    /**
     * 判断是否为已知的、需要时区补偿的 Bug 固件版本。
     */
    private fun isBugFirmware(): Boolean {
        // The device number and test version are read from the manager's stored device preferences
        // each time, so a newly connected device is picked up.
        val pref = VPOperateManager.getInstance().vpDeviceSP
        val deviceNumber = pref.deviceNumber
        val testVersion = pref.testVersion
        // Both strings must match exactly. Any other device number or version means no
        // compensation.
        val isBug = "5902" == deviceNumber && "00.58.01.00" == testVersion
        if (isBug) {
            LogUtil.logDebug("-JH58定制原始数据上报-", "检测到 Bug 固件版本：$deviceNumber / $testVersion，启动时区补偿")
        }
        return isBug
    }

    /**
     * 解析累积的数据包：直接以单个字节为单位读取类型标识符。
     */
    private fun parseRawDataPackets() {
        // ================== 1. 数据预处理和合并 ==================
        val combinedDataList = mutableListOf<Byte>()
        // The packets arrive in index order 1..total, because handler appends them as they come.
        // The first packet (index 0) is never stored here.
        for (packet in rawDataPackets) {
            // 数据头长度为7
            LogUtil.logDebug("-JH58定制原始数据上报-", ">>>>>>>>>>>>> ${ByteUtil.byte2HexForShow(packet)}")
            // The first 7 bytes of each packet are EB, the id, the code, the 2-byte packet index
            // and the 2-byte total. Only the payload after them is concatenated.
            combinedDataList.addAll(packet.drop(7))
        }

        val combinedData = combinedDataList.toByteArray()
        // LITTLE_ENDIAN makes buffer.short in the 0xA2 branch read the low byte first, like the
        // manual low/high pairs in the other branches.
        val buffer = ByteBuffer.wrap(combinedData).order(ByteOrder.LITTLE_ENDIAN)

        LogUtil.logDebug(
            "-JH58定制原始数据上报-",
            ">>>>> 数据总长度=${combinedData.size}, 内容 = ${ByteUtil.byte2HexForShow(combinedData)}"
        )
        // currentRawData is non-null here, because handler calls this only after the null check on
        // data packets. The file name uses the 1-based group index.
        saveTextToFile(VPOperateManager.mContext, "PPGRawData_${currentRawData!!.index}.txt", ByteUtil.byte2HexForShow(combinedData))

        // ================== 2. 解析状态管理 ==================
        // 使用 null 来表示是否已成功解析出当前秒的绿光
        var currentGreenData: ByteArray? = null
        // Stays 0 until an 0xA0 marker is seen, so data before any marker is recorded as second 0.
        var currentSecondIndex = 0

        // ================== 3. while 循环解析 ==================
        while (buffer.hasRemaining()) {
            // 读取类型标识符
            val typeMarker = buffer.get().toInt() and 0xFF

            // The payload is a sequence of marker-led fields. For example, A0 05 00 A1 04 00 g g g
            // g A2 02 00 a a yields one PPGSecondData for second 5, with 4 green bytes and 2
            // acceleration bytes.
            when (typeMarker) {
                0xA0 -> { // 解析 2 字节的 秒计数标识符
                    // Here break leaves the while loop, not just the when. Truncated trailing
                    // bytes end parsing, and any records already added are kept.
                    if (buffer.remaining() < 2) break
                    // 获取接下来的两个字节
                    val lengthLow = buffer.get()
                    val lengthHigh = buffer.get()
                    val bs = byteArrayOf(lengthLow, lengthHigh)
                    // The second byte read is passed first, so the pair is taken as low then high,
                    // giving 05 00 → 5.
                    currentSecondIndex = ByteUtil.bytesToInt16(lengthHigh, lengthLow)
                    LogUtil.logInfo(
                        "-JH58定制原始数据上报-",
                        "-parseSinglePPGRawData- oneSecondDataLength = $currentSecondIndex bytes = ${ByteUtil.byte2HexForShow(bs)}"
                    )
                    // Clearing the green data means a new second needs its own 0xA1 before an 0xA2
                    // can produce a record.
                    currentGreenData = null // 重置当前秒的绿光数据
                }
                // A green field that is cut short also ends the whole parse through break.
                0xA1 -> { // 解析 2 字节长度的 绿光数据
                    if (buffer.remaining() < 2) break
                    val lengthLow = buffer.get()
                    val lengthHigh = buffer.get()

                    //2字节转为整数
                    val length = ByteUtil.bytesToInt16(lengthHigh, lengthLow)
                    LogUtil.logInfo(
                        "-JH58定制原始数据上报-",
                        "-parseSinglePPGRawData- greenDataLength = $length"
                    )

                    // 读取指定长度的绿光数据字节
                    if (buffer.remaining() < length) break
                    // Uses the declared length to size the array. A length of 0 gives an empty
                    // array, which still counts as green data being present.
                    val data = ByteArray(length)
                    buffer.get(data)
                    currentGreenData = data
                }
                0xA2 -> { // 解析 2 字节长度的 加速度数据
                    if (buffer.remaining() < 2) break
                    // The masking keeps lengths from 0x8000 to 0xFFFF positive instead of
                    // sign-extended.
                    val length = buffer.short.toInt() and 0xFFFF
                    LogUtil.logInfo(
                        "-JH58定制原始数据上报-",
                        "-parseSinglePPGRawData- accDataLength = $length"
                    )

                    // 读取指定长度的加速度数据字节
                    if (buffer.remaining() < length) break
                    val data = ByteArray(length)
                    buffer.get(data)

                    // 核心逻辑：当加速度数据被成功读取后，一秒的数据才算完整
                    currentGreenData?.let {
                        // A record is added only when green data is already held. An 0xA2 field
                        // without a preceding 0xA1 is read past and discarded.
                        val secondData = PPGSecondData(currentSecondIndex, it, data)
                        currentRawData!!.ppgSecondDataList.add(secondData)
                    }
                }
                else -> {
                    // 读到未知标识符，可能是数据错位或损坏
                    println("Error: Unknown data type 0x${"%02X".format(typeMarker)} encountered.")
                }
            }
        }
    }

    /**
     * 请求下一组数据（回复继续）
     */
    private fun requestNextGroup() {
        // The continue command is EB 02 04 01. It is sent after each completed group, including
        // the last one.
        val data = byteArrayOf(
            0xEB.toByte(), 0x02.toByte(),
            0x04.toByte(), // 读取状态：已发送 -> 表示继续发送
            0x01.toByte()
        )
        LogUtil.logInfo("-JH58定制原始数据上报-","单组PPG数据接受结束，发送【继续】发送指令 --> ${ByteUtil.byte2HexForShow(data)}")
        send(data, client, mac, bleWriteResponse)
    }

    /**
     * Dispatches on byte 1 (the id) and byte 2 (the code). Parameters start at byte 3.
     */
    override fun handler(bytes: ByteArray?) {
        super.handler(bytes)
        LogUtil.logInfo("-JH58定制原始数据上报-","收到PPG测量状态->：${ByteUtil.byte2HexForShow(bytes)}")


        //同样它也是来自PPG模块的数据
        bytes?.let { data ->
            // 解析协议头和标识符
            if (data.size < 4) {
                // At least 4 bytes are needed, because every branch reads data[3].
                LogUtil.logDebug("-JH58定制原始数据上报-","PPG原始数据#【异常数据】-->${ByteUtil.byte2HexForShow(bytes)}。" )
                return
            }

            // data[1] is a signed Byte, but every id compared here is below 0x80, so the
            // comparison holds.
            when (data[1].toInt()) {
                // 处理 PPG 开关状态上报 (id=0x01)
                0x01 -> {
                    val code = data[2]
                    val statusValue = data[3]
                    // Byte 3 is converted into the enum before the code is checked, so codes with
                    // no handler still pass through the conversion.
                    val ppgStatus = PPGSwitchStatus.value2PPGSwitchStatus(statusValue.toInt())

                    // Codes other than 0x01 to 0x03 are ignored without logging.
                    when (code.toInt()) {
                        0x01 -> switchListener?.onPPGSwitchStatusRead(ppgStatus) //     READ
                        0x02 -> switchListener?.onPPGSwitchStatusSetting(ppgStatus) //READ_SETTING
                        0x03 -> switchListener?.onPPGSwitchStatusReport(ppgStatus) //    REPORT
                    }
                }

                // ------------------------------------------------------------------------
                //读取原始数据的回应
                // ------------------------------------------------------------------------

                // 处理 PPG 数据上报 (id=0x02)
                0x02 -> {
                    // Byte 2 selects the raw-data phase: 0x00 total count, 0x01 or 0x02 data for a
                    // mode, or 0x05 stop.
                    val code = data[2]

                    when (code.toInt()) {
                        // code 为 00 (总数据)
                        0x00 -> {
                            // 清空上一轮录入的数据包和返回参数
                            rawDataPackets.clear()
                            // Byte 3 holds the number of groups. Completion is later detected when
                            // a group's 1-based index equals this count.
                            val overallDataCount = data[3].toInt()
                            rawDataResult.dataCount = overallDataCount
                            rawDataResult.ppgRawDataList.clear()
                             // Sent before any group data, so the listener can size progress for
                             // overallDataCount groups.
                             rawDataReadListener?.onPPGReadStart(overallDataCount)

                            var msg: String = ""
                            msg = "读取原始数据#【总数据】首包 一共需要读取${overallDataCount}组数据。"
                            LogUtil.logInfo("-JH58定制原始数据上报-", msg)


                        }

                            // The code doubles as the test mode value, so group packets carry
                            // their mode in byte 2.
                            0x01, 0x02 -> {

                                val mode = PPGTestMode.toTestMode(code.toInt())

                                // Packets shorter than 7 bytes lack the index and total fields and
                                // are dropped.
                                if (data.size < 7) return
                                // Bytes 3–4 give the packet index and bytes 5–6 the total, each
                                // with the higher-offset byte passed first.
                                val packetIndexFrom1 = ByteUtil.bytesToInt16(data[4], data[3])
                                val totalPackets = ByteUtil.bytesToInt16(data[6], data[5])

                                // Index 0 marks a group's first packet. Indexes 1..total are data,
                                // so total 3 means packets 0, 1, 2 and 3 arrive, and parsing
                                // starts on packet 3.
                                if (packetIndexFrom1 != 0) {
                                    // Data packets that arrive before any first packet are
                                    // discarded, because there is no group to attach them to.
                                    if (currentRawData == null) return
                                    // 核心逻辑：累积数据并检查是否为最后一包
                                    rawDataPackets.add(data)

                                    // 如果不是最后一个包，直接返回，等待后续包
                                    if (packetIndexFrom1 != totalPackets) return
                                    // Runs when packetIndexFrom1 equals totalPackets. A lost
                                    // middle packet still lets parsing run on whatever was
                                    // collected.
                                    parseRawDataPackets()

                                    // The same currentRawData object is added to the result list
                                    // and passed to the callback. The next first packet replaces
                                    // the reference but does not modify this object.
                                    rawDataResult.ppgRawDataList.add(currentRawData!!)
                                    // The callback receives the 1-based group index, the total
                                    // group count and the parsed group.
                                    rawDataReadListener?.onPPGRawDataRead(currentRawData!!.index,rawDataResult.dataCount,currentRawData!!)

                                    var msg: String = ""
                                    msg = "读取原始数据#【单组】读取完成 第${currentRawData!!.index}/${rawDataResult.dataCount}组数据:${currentRawData!!}"
                                    LogUtil.logInfo("-JH58定制原始数据上报-", msg)

                                    // 本组数据已读取完成，发送回复【继续】指令
                                    requestNextGroup()

                                    // A completion callback fires only when the index equals the
                                    // count. A missing last group means onPPGRawDataReadComplete
                                    // never fires.
                                    if (rawDataResult.dataCount == currentRawData!!.index){
                                        rawDataReadListener?.onPPGRawDataReadComplete(rawDataResult)
                                        msg = "读取原始数据#【总数据】读取完成 "
                                    }else{
                                        msg = "读取原始数据#【单组】读取完成,开始读取下一组数据..."
                                    }
                                    LogUtil.logInfo("-JH58定制原始数据上报-", msg)
                                    // Returns after each completed group. Further groups come only
                                    // after the device reacts to the continue command.
                                    return
                                } else{
                                    // Clearing here drops leftovers from an unfinished earlier
                                    // group, so they cannot be merged into this one.
                                    rawDataPackets.clear()
                                    // The first packet needs 16 bytes: the header, the group index
                                    // at byte 7, the timestamp at bytes 8–11, the CRC at 12–13 and
                                    // the length at 14–15.
                                    if (data.size < 16) return
                                //处理首包
                                    val dataIndex = data[7].toInt()+1

                                    // Byte 7 is 0-based, so device index 0 becomes group 1.
                                    currentRawData = PPGRawData(dataIndex, mode)


                                    // timeData uses the raw device timestamp, so the logged time
                                    // does not include the zone compensation.
                                    val ppgRawDataTimestamp = ByteUtil.bytesToInt32(data, 8).toLong()
                                    val timeData = TimeData(ppgRawDataTimestamp)

                                    // Subtracts the same offset that startPpgRawRead added, so
                                    // stored timestamps match the app's clock.
                                    currentRawData!!.timestamp = ppgRawDataTimestamp - getTimeZoneCompensation()
                                   // The CRC is only stored. Nothing here checks it against the
                                   // parsed payload.
                                   currentRawData!!.crc =  ByteUtil.bytesToInt16(data[13], data[12])
                                    // The declared length is stored as count, and parsing does not
                                    // compare it with the merged payload size.
                                    val currentRawDataLength = ByteUtil.bytesToInt16(data[15], data[14])
                                    currentRawData!!.count =  currentRawDataLength

                                    val logMsg = "读取原始数据#【单组】首包 第$dataIndex" +
                                            "组数据。${timeData.toFullDateTimeString()}" +
                                            "  总长=$currentRawDataLength"
                                    LogUtil.logInfo("-JH58定制原始数据上报-", logMsg)
                                }

                            }

                        // code 为 05 (读取终止)
                        0x05 -> {
                            // 收到读取终止包
                            LogUtil.logInfo("-JH58定制原始数据上报-","读取原始数据#【总数据】收到读取终止包-->读取终止。")

                            // 通知上层读取已终止
                            rawDataReadListener?.onPPGRawDataReadStop()

                        }

                        else -> {
                            // Unknown raw-data codes are only logged, and the collected packets
                            // and current group stay untouched.
                            val logMsg = "读取原始数据#【异常数据】-->${ByteUtil.byte2HexForShow(bytes)}。"
                            LogUtil.logDebug("-JH58定制原始数据上报-", logMsg)
                        }
                    }
                }

                // 处理 PPG 高频实时传输状态 (id=0x03)
                0x03 -> {
                    val code = data[2]

                    when (code.toInt()) {
                                // Code 0x01 is a request started by the device. Byte 3 set to 0x02
                                // means it asks to open transfer, and any other value is reported
                                // as close.
                                0x01 -> {
                                    // 设备请求 PPG 高频实时传输
                                    val isApproved = data[3].toInt() == 0x02
                                    LogUtil.logInfo("-JH58定制原始数据上报-","收到授权请求PPG高频实时传输->${if (isApproved) "开启" else "关闭"}")
                                    // 触发对应的回调
                                    realTimeTransferListener?.onDeviceRequestPPGRealTimeTransfer(isApproved)
                                }
                                // Code 0x02 answers requestRealTimeTransfer. Here byte 3 set to
                                // 0x01 means authorized, a different convention from code 0x01.
                                0x02 -> {
                                    // App 请求高频实时传输的结果，通过监听器上报
                                    val isAuthorized  = data[3].toInt() == 0x01
                                        // The answer is passed as a Boolean, so the exact byte
                                        // value beyond 0x01 is lost.
                                        realTimeTransferListener?.onAppRequestPPGRealTimeTransfer(isAuthorized)
                                }
                            }
                 }

                 else -> {
                    // If the main opcode is not handled, log it for debugging purposes
                    LogUtil.logDebug("-JH58定制原始数据上报-","PPG原始数据#【异常数据】-->${ByteUtil.byte2HexForShow(bytes)}。" )
                 }
            }
        }
    }

    /**
     * Stores the connection like the other read commands, so setPpgChannelEnabled can be used
     * after this call.
     */
    override fun readPpgMeasureStatus(client: BluetoothClient,
                                      mac: String,
                                      bleWriteResponse: BleWriteResponse) {
        super.readPpgMeasureStatus( client, mac, bleWriteResponse)
        this.client = client
        this.mac = mac
        this.bleWriteResponse = bleWriteResponse

        // Sends EB 01 01 00. The reply comes back under id 0x01 and reaches the switch listener,
        // not a return value.
        val data = byteArrayOf(
            0xEB.toByte(), 0x01.toByte(),
            0x01.toByte(), // id: PPG测量状态的标识
            0x00.toByte()
        ) //这个PPG测量来自PPG模块，回调通过监听器设置返回

        LogUtil.logInfo("-JH58定制原始数据上报-","读取PPG测量状态：${ByteUtil.byte2HexForShow(data)}")
        // The result arrives later through handler, so setSwitchListener must be called before
        // this.
        send(data, client, mac, bleWriteResponse)
    }
}
