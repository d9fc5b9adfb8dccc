/*
 * Drives a text or image transfer session with the device. startTextTransfer and
 * startImageTransfer send a start frame, stopTransfer sends a stop request, and handler turns the
 * device's 0xA0 and 0xA1 replies into listener callbacks while updating transferring. When the
 * device itself asks to stop, handler answers with a stop reply on the connection stored by
 * setConnection, and it reports success only if that write returns code 0. The single instance
 * keeps the listener, connection and flag between calls. A start or stop call must therefore set
 * the listener, and setConnection must run, before the matching replies arrive.
 */
package com.evmero.protocol.operate

import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.connect.response.BleWriteResponse
import com.evmero.protocol.BaseOperate
import com.evmero.protocol.listener.data.ITextImageTransferListener
import com.evmero.protocol.util.ByteUtil
import com.evmero.protocol.util.LogUtil

class TextImageTransferOperate private constructor() : BaseOperate() {

    companion object {
        fun getInstance(): TextImageTransferOperate = SingletonHolder.instance
    }

    private object SingletonHolder {
        val instance = TextImageTransferOperate()
    }

    var transferring: Boolean = false

    /**
     * Reading any of these lateinit fields before assignment throws
     * UninitializedPropertyAccessException. The listener is set by every start and stop call,
     * while client and mac are set only by setConnection.
     */
    lateinit var textImageTransferListener: ITextImageTransferListener
    lateinit var client: BluetoothClient
    lateinit var mac: String

    /**
     * 发送开始文本传输指令（文本+图片传输）
     */
    override fun startTextTransfer(
        client: BluetoothClient?,
        mac: String?,
        response: BleWriteResponse?,
        textImageTransferListener: ITextImageTransferListener
    ) {
        super.startTextTransfer(client, mac, response, textImageTransferListener)
        this.textImageTransferListener = textImageTransferListener
        val data = buildTransferPacket(true)
        LogUtil.log("-文本图片传输-", "开始文本传输：${ByteUtil.bytes2HexString(data)}")
        // The listener is stored before the write, so it is in place when the reply to this frame
        // is handled.
        send(data, client, mac, response)
    }

    override fun startImageTransfer(
        client: BluetoothClient?,
        mac: String?,
        response: BleWriteResponse?,
        textImageTransferListener: ITextImageTransferListener
    ) {
        super.startImageTransfer(client, mac, response, textImageTransferListener)
        this.textImageTransferListener = textImageTransferListener
        val data = buildTransferPacket(false)
        LogUtil.log("-文本图片传输-", "开始图片传输：${ByteUtil.bytes2HexString(data)}")
        send(data, client, mac, response)
    }

    fun setConnection(client: BluetoothClient, mac: String) {
        this.client = client
        this.mac = mac
    }

    override fun stopTransfer(
        client: BluetoothClient,
        mac: String,
        response: BleWriteResponse,
        textImageTransferListener: ITextImageTransferListener
    ) {
        super.stopTransfer(client, mac, response, textImageTransferListener)
        this.textImageTransferListener = textImageTransferListener
        // The stop request has the same header as the start frame, but byte 3 is 0xA1 and byte 6
        // is 1; the reply built in sendStopReply carries 0 there instead.
        val data = ByteArray(20).apply {
            this[0] = 0x83.toByte()
            this[1] = 0x01.toByte()  // h
            this[2] = 0x01.toByte()  // id
            this[3] = 0xA1.toByte()
            this[4] = 0x01.toByte()
            this[5] = 0x00.toByte()
            this[6] = 0x01.toByte()  // res:1
        }

        LogUtil.log("-文本图片传输-", "终止图文传输-请求：${ByteUtil.bytes2HexString(data)}")
        send(data, client, mac, response)
    }


    /**
     * 组装传输包（文本+图片传输）
     *
     * 格式（20字节）：
     * - data[0]  = 0x83
     * - data[1]  = 0x01 (h)
     * - data[2]  = 0x01 (id)
     * - data[3]  = 0xA0
     * - data[4]  = 0x01
     * - data[5]  = 0x00
     * - data[6]  = text? 0x00 : 0x01
     * - data[7...] = 预留
     */
    private fun buildTransferPacket(isText: Boolean): ByteArray {
        return ByteArray(20).apply {
            this[0] = 0x83.toByte()
            this[1] = 0x01.toByte()  // h
            this[2] = 0x01.toByte()  // id
            this[3] = 0xA0.toByte()
            this[4] = 0x01.toByte()
            this[5] = 0x00.toByte()  // res:0
            // Example: bytes 3 to 6 are 0xA0 0x01 0x00 0x00 for a text start and 0xA0 0x01 0x00
            // 0x01 for an image start.
            this[6] = if (isText) 0x00.toByte() else 0x01.toByte() // id:0 is text
        }
    }

    private fun sendStopReply(
        client: BluetoothClient,
        mac: String?,
        onComplete: (code: Int) -> Unit
    ) {
        val data = ByteArray(20).apply {
            this[0] = 0x83.toByte()
            this[1] = 0x01.toByte()  // h
            this[2] = 0x01.toByte()  // id
            this[3] = 0xA1.toByte()
            this[4] = 0x01.toByte()
            this[5] = 0x00.toByte()
            this[6] = 0x00.toByte()  // res:0
        }

        LogUtil.log("-文本图片传输-", "终止图文传输-回复：${ByteUtil.bytes2HexString(data)}")
        // The write result code is passed on unchanged, and onStopResult treats only 0 as success.
        send(data, client, mac) { code ->
            onComplete(code)
        }
    }

    override fun handler(bytes: ByteArray?) {
        super.handler(bytes)

        LogUtil.log("-文本图片传输-", "收到图文传输->：${ByteUtil.bytes2HexString(bytes)}")

        // A null frame is only logged. A non-null frame needs at least 7 bytes, or 8 for tag 0xA0,
        // or the indexing below throws.
        bytes?.also {
            when (it[3]) {
                0xA0.toByte() -> {
                    // Byte 7 says which kind the reply concerns (0 means text), and byte 6 carries
                    // the result.
                    val isText = it[7].toInt() == 0x00
                    // Bytes are signed here, so values 0x80 to 0xFF become negative and fall into
                    // the failure branch.
                    when (it[6].toInt()) {
                        0x00 -> { // 文本开始成功
                            transferring = true
                            textImageTransferListener.onTextImageTransferStartSuccess(isText)
                        }
                        0x01 -> { // 全部传输成功
                            transferring = false
                            textImageTransferListener.onTextImageTransferComplete(isText)
                        }
                        else -> { // 文本开启失败
                            transferring = false
                            textImageTransferListener.onTextImageTransferStartFailed(isText)
                        }
                    }
                }
                0xA1.toByte() -> {
                    when (it[6].toInt()) {
                        0x01 -> { // stop request, 回复给设备（结束）
                            // A stop started by the device does not notify the listener at once;
                            // the callback waits until the reply write reports code 0.
                            sendStopReply(client, mac) { code ->
                                onStopResult(code)
                            }
                        }
                        else -> { // 停止成功
                            transferring = false
                            textImageTransferListener.onTextImageTransferStopSuccess()
                        }
                    }
                }
            }
        }
    }

    /**
     * 终止回复的写入结果：写入成功时通知停止成功
     */
    private fun onStopResult(code: Int) {
        // A non-zero code leaves transferring unchanged and triggers no callback.
        if (code == 0) {
            transferring = false
            textImageTransferListener.onTextImageTransferStopSuccess()
        }
    }
}
