/*
 * Builds world-clock commands (add, delete, move, read) as 20-byte frames that start with 0xBE and
 * a command byte, sends them to a BLE device, and decodes the device's replies in handler. An
 * added clock is first encoded as a tagged record: A0 with a two-byte length, then A1 id, A2 time
 * zone and A3 name. That record is cut into 16-byte chunks, each behind a 4-byte header. Batch add
 * and delete run on a new thread that calls the single operation repeatedly with 30 ms pauses.
 * Read replies collect chunks until the last one arrives, then get joined, parsed and cached in
 * _worldClocks. Add, move and delete replies update that cache using the clock remembered from the
 * latest matching request, so moving by clock depends on an earlier read having filled the cache.
 */
package com.evmero.protocol.operate

import android.os.SystemClock
import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.connect.response.BleWriteResponse
import com.evmero.protocol.BaseOperate
import com.evmero.protocol.listener.data.IWorldClockOptListener
import com.evmero.protocol.listener.data.IWorldClockOptListener.WorldClockOpt
import com.evmero.protocol.model.datas.WorldClock
import com.evmero.protocol.util.ByteConverter
import com.evmero.protocol.util.ByteUtil
import java.nio.ByteBuffer
import java.nio.ByteOrder

class WorldClockOperate : BaseOperate() {
    /**
     * Holds only the clock passed to the latest addWorldClock call; an add-success reply appends
     * this clock to _worldClocks.
     */
    private var _addingWorldClock: WorldClock? = null
    /**
     * Holds the clock from the latest deleteWorldClock call; a delete-success reply removes it
     * from _worldClocks.
     */
    private var _deletingWorldClock: WorldClock? = null
    /**
     * These two fields are set by the move calls, and a move-success reply swaps their positions
     * in _worldClocks.
     */
    private var mFromWorldClock: WorldClock? = null
    private var mToWorldClock: WorldClock? = null
    /**
     * Receives read and operation results; while null, replies still update _worldClocks but
     * nobody is notified.
     */
    private var mListener: IWorldClockOptListener? = null

    //用于接收所有的分包信息
    private val _receivedDatas: ArrayList<ByteArray> = ArrayList<ByteArray>()

    private val _pendingDatas: ArrayList<ByteArray> = ArrayList<ByteArray>()

    //用于保存读取到的世界时钟
    private var _worldClocks = ArrayList<WorldClock>()

    companion object {
        // Every caller shares one instance, so the cache and the pending-request fields are shared
        // too.
        fun getInstance(): WorldClockOperate? {
            return WorldClockOperate.SingletonHolder.instance
        }
    }

    /**
     * A Kotlin object is initialized on first access, so the instance is created the first time
     * getInstance runs.
     */
    private object SingletonHolder {
        val instance = WorldClockOperate()
    }

    /**
     * 添加
     */
    override fun addWorldClock(
        worldClock: WorldClock, client: BluetoothClient, mac: String,
        listener: BleWriteResponse?
    ) {
        super.addWorldClock(worldClock, client, mac, listener)
        _addingWorldClock = worldClock
        val datas = encodeWorldClock(worldClock)
        "世界时钟 byte内容：" + ByteUtil.toHexString(datas)
        // Chunk count is the ceiling of size/16. A 5-byte name encodes to 16 bytes, giving 1
        // packet; a 6-byte name gives 17 bytes, so 2 packets, and the second carries 1 data byte
        // and 15 zero bytes.
        var count = datas.size / 16
        if (datas.size % 16 != 0) { //用于向上取整
            count++
        }
        val packets = ArrayList<ByteArray>()
        // Chunk numbers start at 1 because buildChunkPacket computes offsets as (index - 1) * 16.
        for (i in 1..count) {
            val bytes = buildChunkPacket(i, count, datas)
            packets.add(bytes)
        }
        for (data in packets) {
            // The 10 ms pause comes before every packet, the first included, which spaces out
            // consecutive writes on the calling thread.
            SystemClock.sleep(10)
            "发送设置世界时钟命令：" + ByteUtil.toHexString(data)
            send(data, client, mac, listener)
        }
    }

    /**
     * 批量添加
     */
    override fun addWorldClocks(
        worldClocks: List<WorldClock>, client: BluetoothClient, mac: String,
        listener: BleWriteResponse?
    ) {
        super.addWorldClocks(worldClocks, client, mac, listener)
        val self = this
        // Runs on a new thread so that the sleeps in the batch loop don't block the caller.
        val thread = Thread(object : Runnable {
            override fun run() {
                addWorldClocksSequentially(
                    worldClocks,
                    self,
                    client,
                    mac,
                    listener
                )
            }
        })
        thread.start()
    }

    /**
     * 同步添加
     */
    private fun addWorldClocksSequentially(
        worldClocks: List<WorldClock>,
        self: WorldClockOperate,
        client: BluetoothClient,
        mac: String,
        listener: BleWriteResponse?
    ) {
        // Each add returns once its packets are written, without waiting for the device's reply,
        // and 30 ms pass before the next clock is sent.
        for (worldClock in worldClocks) {
            self.addWorldClock(worldClock, client, mac, listener)
            SystemClock.sleep(30)
        }
    }

    /**
     * 单个删除
     */
    override fun deleteWorldClock(
        worldClock: WorldClock,
        client: BluetoothClient,
        mac: String,
        listener: BleWriteResponse?
    ) {
        super.deleteWorldClock(worldClock, client, mac, listener)
        _deletingWorldClock = worldClock
        // The delete frame is 0xBE 0x04, then the id truncated to its low 8 bits, with the
        // remaining 17 bytes left as zero.
        val packetSize = 20
        var data = ByteArray(packetSize)
        data[0] = 0xBE.toByte()
        data[1] = 0x04.toByte()
        data[2] = worldClock.id.toByte()
        val hexString = ByteUtil.toHexString(data)
        "发送删除世界时钟命令：delete:" + worldClock + "  . " + hexString
        send(data, client, mac, listener)
    }

    /**
     * 构造第 index 包（共 count 包）设置世界时钟的数据：4字节包头 + 16字节有效数据，不足补0
     */
    private fun buildChunkPacket(index: Int, count: Int, datas: ByteArray): ByteArray {
        val packet = ByteArray(20)
        packet[0] = 0xBE.toByte()
        packet[1] = 1
        // Chunk number and total are stored as single bytes, so they wrap once they exceed 255.
        packet[2] = index.toByte()
        packet[3] = count.toByte()
        for (i in 0 until 16) {
            // For chunk 2 this reads data offsets 16 to 31; offsets past the end of the data are
            // filled with 0.
            val dataIndex = (index - 1) * 16 + i
            packet[i + 4] = if (dataIndex < datas.size) datas[dataIndex] else 0
        }
        return packet
    }

    /**
     * 批量删除
     */
    override fun deleteWorldClocks(
        worldClocks: List<WorldClock>, client: BluetoothClient, mac: String,
        listener: BleWriteResponse?
    ) {
        super.deleteWorldClocks(worldClocks, client, mac, listener)
        val self = this
        val thread = Thread(object : Runnable {
            override fun run() {
                deleteWorldClocksSequentially(
                    worldClocks,
                    self,
                    client,
                    mac,
                    listener
                )
            }
        })
        thread.start()
    }

    /**
     * 同步删除
     */
    private fun deleteWorldClocksSequentially(
        worldClocks: List<WorldClock>,
        self: WorldClockOperate,
        client: BluetoothClient,
        mac: String,
        listener: BleWriteResponse?
    ) {
        for (worldClock in worldClocks) {
            self.deleteWorldClock(worldClock, client, mac, listener)
            SystemClock.sleep(30)
        }
    }

    /**
     * 从当前位置读取指定长度的字节，并移动读入流的位置
     *
     * @param length - 应该读取的字节长度
     * @param reader - 字节读入流
     */
    private fun readBytes(
        length: Int,
        reader: ByteBuffer,
        tag: String,
        source: ByteArray
    ): ByteArray {
        var result: ByteArray
        val start = reader.position()
        val end = start + length
        // A negative length or one that runs past the source moves the reader to the end, so the
        // caller's while loop stops. The length comes from a signed byte, so values 128 to 255
        // arrive here as negative.
        if (length < 0 || end > source.size) {
            reader.position(source.size)
            return ByteArray(0)
        }
        // The position moves before copying, so the reader is already past this field even if the
        // copy fails.
        reader.position(end)
        result = ByteArray(0)
        try {
            // The range is inclusive, so start..end-1 covers exactly length bytes; a length of 0
            // gives an empty range and an empty array.
            val slice = source.slice(IntRange(start, end - 1))
            result = slice.toByteArray()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * 解析读取
     */
    private fun parseWorldClock(value: ByteArray): WorldClock? {
        val maxLength = value.size
        val reader = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN)
        var id = 0
        var diffTime = 0
        var name = ""

        // Walks tag-length-value fields. A1, A2 and A3 each read a one-byte length plus that many
        // bytes, while any other tag consumes only its own byte. Absent fields keep 0 or "", and a
        // repeated tag overwrites the earlier value.
        while (reader.position() < maxLength) {
            val type: Byte = reader.get()
            var parse: String? = null
            if (type == 0xA1.toByte()) {
                val length = reader.get()
                val bytes = readBytes(length.toInt(), reader, "0xA1", value)
                id = ByteConverter.Decoder.decodeInt(bytes)
                parse = ByteUtil.toHexString(bytes)
                parse = "A1->(ID)-> " + id + " -> " + parse
            } else if (type == 0xA2.toByte()) {
                val length = reader.get()
                val bytes = readBytes(length.toInt(), reader, "0xA2", value)
                diffTime = ByteConverter.Decoder.decodeInt(bytes)
                parse = ByteUtil.toHexString(bytes)
                parse = "A2->(时差)-> " + diffTime + " -> " + parse

            } else if (type == 0xA3.toByte()) {
                val length: Byte = reader.get()
                val bytes = readBytes(length.toInt(), reader, "0xA3", value)
                name = ByteConverter.Decoder.decodeString(bytes)
                parse = ByteUtil.toHexString(bytes)
                parse = "A3->(时区)-> " + name + " -> " + parse
            } else {
                val temp = ByteArray(1)
                temp[0] = type
                parse = ByteUtil.toHexString(temp)
                parse = "parse2WorldClock====> type = " + parse
            }
        }

        // Always returns a clock, even when no known tag was found.
        val worldClock = WorldClock(id, diffTime, name)
        return worldClock
    }

    /**
     * 获取传入id的世界时钟在世界时钟列表中的索引位置，找不到时返回-1
     */
    private fun indexOfWorldClock(id: Int): Int {
        // Linear search that returns the position of the first cached clock with a matching id.
        if (_worldClocks.isEmpty()) {
            return -1
        }

        val size = _worldClocks.size
        for (i in 0 until size) {
            if (_worldClocks.get(i).id == id) {
                return i
            }
        }

        return -1
    }

    override fun readWorldClock(
        taskId: Int,
        client: BluetoothClient,
        mac: String,
        listener: BleWriteResponse?
    ) {
        super.readWorldClock(taskId, client, mac, listener)
        val datas = ByteArray(20)
        datas[0] = 0xBE.toByte()
        datas[1] = 2 //读取
        // The task id is truncated to 16 bits and placed in bytes 2 and 3 through ByteUtil.lowByte
        // and highByte.
        val taskIdShort = taskId.toShort()
        datas[2] = ByteUtil.lowByte(taskIdShort)
        datas[3] = ByteUtil.highByte(taskIdShort)
        "发送读取世界时钟命令：" + ByteUtil.toHexString(datas)
        send(datas, client, mac, listener)
    }

    /**
     * 包数据乱序到达时，执行排序，然后再剔除每包数据的头部，最后拼接
     *
     * @return byte[]
     */
    private fun joinPackets(datas: List<ByteArray>): ByteArray {
        // Byte 3 of a read reply is its chunk number, so sorting on it restores chunk order. The
        // sort compares signed bytes, so numbers above 127 would sort first.
        val bytes = datas.sortedBy { it[3] }
        val bytesList = ArrayList<Byte>()
        for (bt in bytes) {
            ByteUtil.toHexString(bt)
            // Read replies carry a 5-byte header (0xBE, 0x02, status, chunk number, chunk count),
            // so only bytes from 5 onward are payload.
            bt.slice(IntRange(5, bt.size - 1)).forEach { e -> bytesList.add(e) }
        }
        val all = bytesList.toByteArray()
        if (all.size < 2) {
            return ByteArray(0)
        }
        // The first two payload bytes form a length, combined with the second byte passed first,
        // the same order used for task ids in bytes 3 and 4. The length is capped at the joined
        // size.
        val effectiveSize = minOf(ByteUtil.combineBytes(all[1], all[0]), all.size)
        val effectiveDatas = ByteArray(effectiveSize)
        // Copies payload bytes 2 to effectiveSize - 1 into an array that is effectiveSize long;
        // for a length of 30, it copies all[2..29].
        for (i in 2 until effectiveSize) {
            effectiveDatas[i - 2] = all[i]
        }
        return effectiveDatas
    }

    override fun moveWorldClock(
        from: WorldClock,
        to: WorldClock,
        client: BluetoothClient,
        mac: String,
        listener: BleWriteResponse?
    ) {
        super.moveWorldClock(from, to, client, mac, listener)
        mFromWorldClock = from
        mToWorldClock = to
        val data = ByteArray(20)
        data[0] = 0xBE.toByte()
        data[1] = 3 //排序
        // Positions come from the cached list, so an id that is missing from the cache is sent as
        // -1, which becomes 0xFF.
        data[2] = indexOfWorldClock(from.id).toByte() //基于0的索引
        data[3] = indexOfWorldClock(to.id).toByte() //基于0的索引
        val hexString = ByteUtil.toHexString(data)
        "发送移动世界时钟命令：from:" + from + " -> to:" + to + " . " + hexString
        send(data, client, mac, listener)
    }

    override fun moveWorldClockAt(
        fromIndex: Int,
        toIndex: Int,
        client: BluetoothClient,
        mac: String,
        listener: BleWriteResponse?
    ) {
        super.moveWorldClockAt(fromIndex, toIndex, client, mac, listener)
        // The clocks are remembered only when both indices fall inside the cache; otherwise the
        // values from an earlier move stay in place.
        if (!_worldClocks.isEmpty() && _worldClocks.size > fromIndex && _worldClocks.size > toIndex) {
            mFromWorldClock = _worldClocks[fromIndex]
            mToWorldClock = _worldClocks[toIndex]
        }
        val data = ByteArray(20)
        data[0] = 0xBE.toByte()
        data[1] = 3 //排序
        data[2] = fromIndex.toByte() //基于0的索引
        data[3] = toIndex.toByte() //基于0的索引
        val hexString = ByteUtil.toHexString(data)
        "发送移动世界时钟命令：from:" + fromIndex + " -> to:" + toIndex + " . " + hexString
        send(data, client, mac, listener)
    }

    fun setWorldClockOptListener(listener: IWorldClockOptListener?) {
        mListener = listener
    }

    //编码传入的WorldClock为字节流，并返回
    private fun encodeWorldClock(worldClock: WorldClock): ByteArray {
        // Kotlin's toByteArray encodes as UTF-8, so the name's byte count can exceed its character
        // count.
        val timeZoneNameBytes = worldClock.timeZoneName.toByteArray()
        val available = timeZoneNameBytes.size
        // The record is 3 header bytes, 3 for A1, 3 for A2, and 2 plus the name for A3. For the
        // name "UTC" that gives 14 bytes, and the length field stores 11, which is everything
        // after the header.
        val maxSize = 5 + 3 + 3 + available
        val lengthArr = ByteUtil.valueG5ToBytes(available + 8)
        val result = ByteArray(maxSize)
        result[0] = 0xA0.toByte()
        result[1] = lengthArr[0]
        result[2] = lengthArr[1]

        result[0 + 3] = 0xA1.toByte()
        result[1 + 3] = 1
        // Id and time zone are each stored in one byte, so only their low 8 bits are sent.
        result[2 + 3] = worldClock.id.toByte()

        result[0 + 3 + 3] = 0xA2.toByte()
        result[1 + 3 + 3] = 1
        result[2 + 3 + 3] = worldClock.timeZone.toByte()

        result[0 + 3 + 3 + 3] = 0xA3.toByte()
        result[1 + 3 + 3 + 3] = timeZoneNameBytes.size.toByte()
        var index = 0
        for (b in timeZoneNameBytes) {
            result[index + 3 + 3 + 3 + 2] = b
            index++
        }

        return result
    }

    /**
     * 解析读取处理来自设备的回调数据
     */
    private fun parseWorldClocks(value: ByteArray): List<WorldClock> {
        val result: MutableList<WorldClock> = ArrayList()

        val maxLength = value.size
        val reader: ByteBuffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN)
        while (reader.position() < maxLength) {
            val type: Byte = reader.get()
            var parse: String? = null
            // Each A0 record is a two-byte length followed by one clock's fields. Bytes that are
            // not A0, such as zero padding left over from joining, are skipped one at a time.
            if (type == 0xA0.toByte()) { //处理 0xA0
                // A lone A0 near the end makes reader.get throw; the exception is printed and the
                // loop goes on with whatever position the reader has reached.
                try {
                    val length1 = reader.get()
                    val length2 = reader.get()
                    val decodeInt1 = ByteConverter.Decoder.decodeInt(length1, length2)
                    parse = "A0->(length)->" + decodeInt1
                    //读取一个时钟的数据
                    val bytes = readBytes(decodeInt1, reader, "0xA0", value)
                    parse = "A0->(世界时钟)->" + ByteUtil.toHexString(bytes)
                    //解析
                    val parsedWorldClock = parseWorldClock(bytes)!!
                    val success = "解析成功：$parsedWorldClock"
                    result.add(parsedWorldClock)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                val datas = ByteArray(1)
                datas[0] = type
                parse = ByteUtil.toHexString(datas)
                parse = "====> type = " + parse
            }
        }
        return result
    }

    override fun handler(value: ByteArray?) {
        super.handler(value)
        //顺序 写入返回
        if (value == null) return
        // Byte 1 holds the command being answered, with the same numbers used when sending: 1 add,
        // 2 read, 3 move, 4 delete; 5 is reported as a deletion made on the device.
        var resp = value[1]
        if (resp == 2.toByte()) { //读取世界时钟返回
            val status = value[2]
            if (status == 1.toByte()) { //读取世界时钟成功时
                val index = value[3]
                val count = value[4]

                // A chunk number and count that are both 0 mean the device has no clocks, so the
                // cache is cleared and an empty list is reported.
                if (!(index == 0.toByte() && count == 0.toByte())) {


                    //一个标志，称为起始标记
                    if (index == 1.toByte()) {
                        // Chunk 1 starts a new read, which drops packets left over from an earlier
                        // one.
                        _receivedDatas.clear()
                    }

                    //分包加入存储
                    _receivedDatas.add(value)
                    //所有包已经收齐，开始执行拼接工作
                    if (index == count) {
                        // Joining starts when the chunk whose number equals the total arrives,
                        // using whatever packets have been collected by then.
                        var joinedPackets = joinPackets(_receivedDatas)
                        "读取结束，拼接有效数据：${ByteUtil.toHexString(joinedPackets)}"
                        //joinedPackets为“A0" + length + worldClock + "A0" + length + worldClock + ....” 的拼接结果

                        val parsedWorldClocks = parseWorldClocks(joinedPackets)
                        for (i in parsedWorldClocks.indices) {
                            val worldClock = parsedWorldClocks[i]
                            "读取结束，解析世界时钟【" + i + "】：" + worldClock
                        }

                        //保存读取的世界时钟
                        _worldClocks.clear()
                        // Replaces the cache with the clocks just read, so later moves by clock
                        // resolve against the device's current order.
                        _worldClocks.addAll(parsedWorldClocks)
                        //回调
                        mListener?.onWorldClockReadSuccess(parsedWorldClocks, 0)
                    }

                } else {
                    _worldClocks.clear()
                    mListener?.onWorldClockReadSuccess(ArrayList<WorldClock>(), 0)
                }

            } else if (status == 0.toByte()) { //读取世界时钟失败时
                mListener?.onWorldClockOptFailed(WorldClockOpt.READ)
            }

        } else if (resp == 1.toByte()) { //发送世界时钟返回
            val status = value[2]
            if (status == 1.toByte()) { //添加世界时钟成功时
                // The task id is built from reply bytes 3 and 4, passed to combineBytes with byte
                // 4 first.
                val taskId = ByteUtil.combineBytes(value[4], value[3])
                // Appends whichever clock the latest addWorldClock remembered.
                _worldClocks.add(_addingWorldClock!!)
                mListener?.onWorldClockOptSuccess(WorldClockOpt.ADD, taskId)
            } else if (status == 0.toByte()) { //添加世界时钟失败时
                mListener?.onWorldClockOptFailed(WorldClockOpt.ADD)
            }

        } else if (resp == 3.toByte()) { //移动世界时钟返回
            val status = value[2]
            if (status == 1.toByte()) { //移动世界时钟成功时
                val taskId = ByteUtil.combineBytes(value[4], value[3])

                // Swaps the two remembered clocks by id. For a cache of [A, B, C] and a move of A
                // to C, positions 0 and 2 are swapped, giving [C, B, A]; if either id is missing,
                // the cache stays as it was.
                if (!_worldClocks.isEmpty() && mFromWorldClock != null && mToWorldClock != null) {
                    val fromIndex = indexOfWorldClock(mFromWorldClock!!.id)
                    val toIndex = indexOfWorldClock(mToWorldClock!!.id)
                    if (fromIndex != -1 && toIndex != -1) {
                        _worldClocks.set(fromIndex, mToWorldClock!!)
                        _worldClocks.set(toIndex, mFromWorldClock!!)
                    }
                }

                mListener?.onWorldClockOptSuccess(WorldClockOpt.MOVE, taskId)
            } else if (status == 0.toByte()) { //移动世界时钟失败时
                mListener?.onWorldClockOptFailed(WorldClockOpt.MOVE)
            }

        } else if (resp == 4.toByte()) { //删除世界时钟返回 ： 0xBE 04 00 00 00
            val status = value[2]
            if (status == 1.toByte()) { //删除世界时钟成功时
                val taskId = ByteUtil.combineBytes(value[4], value[3])
                if (_deletingWorldClock != null) {
                    // Removes the first cached element that is equal to the remembered clock, as
                    // decided by WorldClock's equals.
                    _worldClocks.remove(_deletingWorldClock!!)
                }
                mListener?.onWorldClockOptSuccess(WorldClockOpt.DELETE, taskId)

            } else if (status == 0.toByte()) { //删除世界时钟失败时
                // 0xBE 04 00 00 00
                mListener?.onWorldClockOptFailed(WorldClockOpt.DELETE)
            }

        } else if (resp == 5.toByte()) { //设备端删除世界时钟返回
            val status = value[2]
            if (status.toInt() == 1) {
                val taskId = ByteUtil.combineBytes(value[4], value[3])
                // Deletion on the device side is only reported to the listener; _worldClocks is
                // left unchanged.
                mListener?.onWorldClockOptSuccess(WorldClockOpt.DELETE_BY_DEVICE,taskId)
            }else if (status.toInt() == 0){
                // 0xBE 05 00 00 00
                mListener?.onWorldClockOptFailed(WorldClockOpt.DELETE_BY_DEVICE);
            }
        }
    }
}
