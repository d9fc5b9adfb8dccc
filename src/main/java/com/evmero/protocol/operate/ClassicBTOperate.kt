/*
 * Drives the classic Bluetooth (BT) link of a watch over its BLE channel. It builds 20-byte BT
 * switch commands, parses the device's 20-byte BT replies and reports, and decides when the app
 * itself should start a classic connection. Each parsed reply updates the shared state fields and
 * currentBTInfo, then goes to infoListener or connectionListener by reply type. connectBT polls
 * every 300 ms on the main-looper handler until VPOperateManager says the password check came
 * back, then hands the device to ClassicBTManager and arms a 15 s timeout. The timeout either
 * resends the open command or, on every second attempt, reports a connection timeout.
 */
package com.evmero.protocol.operate

import android.bluetooth.BluetoothDevice
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.connect.response.BleWriteResponse
import com.evmero.protocol.BaseOperate
import com.evmero.protocol.VPOperateManager
import com.evmero.protocol.jl.classic.ClassicBTManager
import com.evmero.protocol.jl.classic.ClassicBTUtil
import com.evmero.protocol.jl.classic.impl.ClassicBTImpl
import com.evmero.protocol.listener.data.IDeviceBTConnectionListener
import com.evmero.protocol.listener.data.IDeviceBTInfoListener
import com.evmero.protocol.model.datas.BTInfo
import com.evmero.protocol.profile.ProfileConstants

class ClassicBTOperate : BaseOperate() {

    /**
     * 当前BT的状态
     */
    private var currentStatus: BTInfo.BTStatus? = null

    /**
     * BT功能的开关
     */
    private var btSwitch: Boolean = false

    /**
     * BT是否自动回连
     */
    private var btAutoConnect: Boolean = false

    /**
     * 设备是否自动和手机连接,非设备功能，作为判断App是否回连使用
     */
    var isDeviceAutoConnect: Boolean = false
        /**
         * Only handler writes it, from byte 5 (0x01 means true); outside code can read it but not
         * change it.
         */
        private set

    /**
     * 设备是否支持BT拓展请求
     */
    private var hasBtExtra: Boolean = false

    /**
     * 是否收到过设备主动上报的BT信息
     */
    private var hasReceiveBTBroadcast: Boolean = false

    /**
     * 是否发起了BT连接
     */
    var isConnecting: Boolean = false

    /**
     * 连接超时计数
     */
    private var timeOutCount: Int = 0

    /**
     * Both listeners are optional; every callback goes through a null-checked call, so a null
     * listener just drops that event.
     */
    var infoListener: IDeviceBTInfoListener? = null
    var connectionListener: IDeviceBTConnectionListener? = null

    /**
     * BLE 的客户端
     */
    lateinit var bleClient: BluetoothClient

    /**
     * mac地址
     */
    var macAddress: String? = null

    /**
     * Rebuilt on every parsed reply before dispatch; reading it before the first reply of at least
     * 20 bytes throws UninitializedPropertyAccessException.
     */
    lateinit var currentBTInfo: BTInfo

    /**
     * Write callback for commands sent from openBT; write results are ignored.
     */
    private val writeResponse = BleWriteResponse { /* do nothing */ }

    /**
     * Runs on the main looper; connectBT's delayed runnables are posted to this same handler, so
     * removeCallbacksAndMessages(null) clears both the password poll and the pending timeout.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                what_checkA1Passed -> {
                    // Reached from the 300 ms poll; re-entering connectBT either polls again or
                    // starts the real connection once the password check has come back.
                    connectBT("等待A1校验通过，循环监测到密码后开始连接BT")
                }
                what_connectBTTimeout -> {
                    val content = "【BT】-********连接超时 timeOutCount = ${getTimeOutCount(this@ClassicBTOperate)}"
                    // Cleared first so the next connectBT call is not turned away as a duplicate.
                    this@ClassicBTOperate.isConnecting = false
                    // timeOutCount was raised when the attempt started, so odd means the first
                    // attempt of a pair and even the second. Example: the first timeout sees 1 and
                    // resends the open command; the next connectBT raises it to 2, and that
                    // timeout resets it to 0 and reports onDeviceBTConnectTimeout.
                    if (this@ClassicBTOperate.timeOutCount % 2 == 0) {
                        setTimeOutCount(this@ClassicBTOperate, 0)
                        this@ClassicBTOperate.connectionListener?.onDeviceBTConnectTimeout()
                    } else {
                        this@ClassicBTOperate.openBT(false, this@ClassicBTOperate.isDeviceAutoConnect)
                    }
                }
            }
        }
    }

    companion object {
        // 常量定义
        private const val connectBTCount = 2

        private const val what_checkA1Passed = 0x11
        private const val what_connectBTTimeout = 0x12

        /**
         * Accessors used by the handler's anonymous object; the post helpers below let delayed
         * lambdas message a given instance's handler.
         */
        fun getTimeOutCount(g: ClassicBTOperate) = g.timeOutCount

        fun setTimeOutCount(g: ClassicBTOperate, count: Int) {
            g.timeOutCount = count
        }

        private fun postPasswordPoll(g: ClassicBTOperate) {
            g.handler.sendEmptyMessage(what_checkA1Passed)
        }

        private fun postTimeoutMessage(g: ClassicBTOperate) {
            g.handler.sendEmptyMessage(what_connectBTTimeout)
        }

        /**
         * Resends the open command with the auto-reconnect byte off, keeping the last parsed
         * device auto-connect flag.
         */
        private fun reopenBT(g: ClassicBTOperate) {
            g.openBT(false, g.isDeviceAutoConnect)
        }
    }

    /**
     * open bt
     */
    private fun openBT(isManual: Boolean = false, isDeviceAutoConnect: Boolean = true,) {
        val content = "【BT】- 打开开关 openBT- isAutoConnect = $isManual" +
                "  Mac = $macAddress  isA1Callback = ${VPOperateManager.isPasswordConfirmBack} \n bleClient = $bleClient"
        // isManual is passed into the auto-reconnect slot, so the default false yields switch byte
        // 0x02 (open, no auto-reconnect); this path always opens BT.
        sendBTCommand(
            isManual,
            isDeviceAutoConnect,
            bleClient,
            macAddress,
            writeResponse, )
    }


    /**
     *
     * @param isConnectOrDisconnect true :连接BT，false：断开BT
     * @param autoConnect true:需要支持自动回连协议，false：不需要支持自动回连协议
     * @param client mBleClient
     * @param uuid  mac地址
     * @param cb write cb
     */
    fun sendConnectCommand(
        isConnectOrDisconnect: Boolean,
        autoConnect: Boolean,
        client: BluetoothClient?,
        uuid: String?,
        cb: BleWriteResponse?,
    ) {
        // The auto-reconnect byte comes from the btAutoConnect field last parsed from the device;
        // the autoConnect parameter fills the device auto-connect byte.
        val command = buildBTCommand(
            isConnectOrDisconnect,
            btAutoConnect,
            autoConnect,
            false)
        send(command, client, uuid, cb)
    }


    /**
     * 构建BT连接指令
     * @param isConnectOrDisconnect true :连接BT，false：断开BT
     * @return
     */
    private fun buildBTCommand(
        isConnectOrDisconnect: Boolean,
        isBTAutoReconnect: Boolean,
        isDeviceAutoConnect: Boolean,
        isExternal: Boolean,
    ): ByteArray {
        // Only bytes 0 to 4 are set; bytes 5 to 19 stay zero.
        val cmd = ByteArray(16 + 4) // 实际命令长度为20字节
        cmd[0] = 0xBD.toByte() // 命令标识
        cmd[1] = 0x01
        // Byte 2 uses the same coding that handler reads from the switch byte: 0x01 open with
        // auto-reconnect, 0x02 open without, 0x00 close.
        cmd[2] = if (isConnectOrDisconnect) {
            if (isBTAutoReconnect) 0x01 else 0x02
        } else {
            0x00
        } // 开关状态
        cmd[3] = if (isDeviceAutoConnect) 0x01.toByte() else 0x00
        // Byte 4 is 0x02 for an external request and 0x01 otherwise.
        cmd[4] = if (isExternal) 0x02.toByte() else 0x01.toByte()
        return cmd
    }

    /**
     * 交由经典蓝牙管理类处理该设备
     */
    private fun disconnectDevice(device: BluetoothDevice) {
        // Passes the device to ClassicBTManager.connect; connectBT uses this to start the classic
        // connection.
        ClassicBTManager.getInstance().connect(device)
    }

    /**
     * 处理设备返回的BT数据
     */
    override fun handler(value: ByteArray?) {
        super.handler(value)
        // Replies shorter than 20 bytes are dropped without touching any state.
        if (value == null || value.size < 20) {
            return
        }
        // Byte layout: 1 reply type, 2 result (0x01 success, 0x00 failure), 3 BT status, 4 switch,
        // 5 device auto-connect, 6 extra support, 7 link priority, which is stored globally in
        // ClassicBTImpl.
        val type = value[1]
        val functionType = value[3]
        val switchStatus = value[4]
        val configSetStatus = value[2]
        val autoConnectStatus = value[5]
        val hasExtra = value[6]
        ClassicBTImpl.linkPriority = value[7]

        // State is overwritten before the type check, so failure and not-supported replies also
        // replace the cached flags. Example: switch 0x02 gives btSwitch true and btAutoConnect
        // false.
        btSwitch = switchStatus == 0x01.toByte() || switchStatus == 0x02.toByte()
        btAutoConnect = switchStatus == 0x01.toByte()
        isDeviceAutoConnect = autoConnectStatus == 0x01.toByte()
        hasBtExtra = hasExtra == 0x01.toByte()
        currentStatus = BTInfo.BTStatus.getBTStatusByValue(functionType.toInt())

        currentBTInfo = BTInfo(
            currentStatus!!,
            btSwitch,
            btAutoConnect,
            isDeviceAutoConnect,
            hasBtExtra)

        when (type) {
            0x00.toByte() -> {
                infoListener?.onDeviceBTFunctionNotSupport()
            }

            0x01.toByte() -> { //设置:
                when (configSetStatus) {
                    0x01.toByte() -> { //设置成功
                        val content = "【BT】-设备BT信息设置:-> 成功 \n $currentBTInfo"
                        infoListener?.onDeviceBTInfoSettingSuccess(currentBTInfo)

                        // After a successful setting, the app starts the connection itself when
                        // the device is broadcasting or the switch is open, but only if the device
                        // will not reconnect on its own.
                        if ((currentStatus == BTInfo.BTStatus.BROADCASTING || switchStatus == 0x02.toByte())) {
                            if (!btAutoConnect) {
                                connectBT("设置打开BT开关，设备不自动回连 =》 开始连接")
                            }
                        }
                    }

                    0x00.toByte() -> { //设置失败
                        infoListener?.onDeviceBTInfoSettingFailed()
                    }
                }
            }

            0x02.toByte() -> { //读取:
                when (configSetStatus) {
                    0x01.toByte() -> { //读取成功:
                        val content = "【BT】-设备BT信息读取:-> 成功 \n $currentBTInfo"
                        infoListener?.onDeviceBTInfoReadSuccess(currentBTInfo)
                    }

                    0x00.toByte() -> { //读取失败
                        infoListener?.onDeviceBTInfoReadFailed()
                    }
                }
            }

            0x03.toByte() -> { //上报数据：
                // Read before the flag is cleared at the end of this branch, so only the first
                // report after it is set counts as first.
                val isFirstReport = VPOperateManager.isFirstGetBDReport
                hasReceiveBTBroadcast = true
                when (configSetStatus) {
                    0x01.toByte() -> {
                        val content = "【BT】-设备BT信息主动上报-> \n $currentBTInfo"
                        infoListener?.onDeviceBTInfoReport(currentBTInfo)

                        val isA1Ok = VPOperateManager.getInstance().isAutoConnectBTBySdk
                        when (currentStatus) {
                            // Connected: cancels the pending timeout and any password poll.
                            BTInfo.BTStatus.CONNECTED -> {
                                isConnecting = false
                                connectionListener?.onDeviceBTConnected()
                                handler.removeCallbacksAndMessages(null)
                            }

                            BTInfo.BTStatus.DISCONNECTED -> {
                                // On a first report, with the SDK allowed to connect and the
                                // switch on, the open command is resent after 500 ms through a
                                // separate Handler, which this class's removeCallbacksAndMessages
                                // does not cancel. The return skips clearing isFirstGetBDReport,
                                // so the next report is also treated as first.
                                if (isA1Ok && isFirstReport && btSwitch) {
                                    Handler(Looper.getMainLooper()).postDelayed(
                                        { reopenBT(this) },
                                        500L)
                                    return
                                }
                                isConnecting = false
                                handler.removeCallbacksAndMessages(null)
                                connectionListener?.onDeviceBTDisconnected()
                            }

                            BTInfo.BTStatus.BROADCASTING -> {
                                // Broadcasting is ignored unless the SDK may connect. If the
                                // device won't reconnect by itself, the app connects; otherwise it
                                // reports disconnected once the password check is back, or resends
                                // the open command before that.
                                if (isA1Ok) {
                                    if (!btAutoConnect) {
                                        connectBT("收到设备上报 设备不回连 App发起连接->connectBT")
                                    } else if (VPOperateManager.isPasswordConfirmBack) {
                                        connectionListener?.onDeviceBTDisconnected()
                                    } else {
                                        openBT(false, isDeviceAutoConnect)
                                    }
                                }
                            }

                            else -> {}
                        }
                    }
                }

                // Cleared for every type 0x03 reply, failures included, except when the
                // DISCONNECTED branch returns early.
                VPOperateManager.isFirstGetBDReport = false
            }

            else -> {}
        }
    }

    override fun sendBTCommand(
        isBTAutoReConnect: Boolean,
        isDeviceAutoConnect: Boolean,
        client: BluetoothClient?,
        uuid: String?,
        cb: BleWriteResponse?,
    ) {
        // Both overloads call the base implementation first, then send their own command through
        // send.
        super.sendBTCommand(
            isBTAutoReConnect,
            isDeviceAutoConnect,
            client,
            uuid,
            cb)

        // This overload always builds an open command.
        val command = buildBTCommand(
            true,
            isBTAutoReConnect,
            isDeviceAutoConnect,
            false)
        send(command, client, uuid, cb)
    }


    override fun sendBTCommand(
        isBTAutoReConnect: Boolean,
        openBT: Boolean,
        isDeviceAutoConnect: Boolean,
        isExternal: Boolean,
        client: BluetoothClient?,
        uuid: String?,
        cb: BleWriteResponse?,
    ) {
        super.sendBTCommand(
            isBTAutoReConnect,
            openBT,
            isDeviceAutoConnect,
            isExternal,
            client,
            uuid,
            cb)

        // Here the caller picks open or close and the external flag.
        val command = buildBTCommand(
            openBT,
            isBTAutoReConnect,
            isDeviceAutoConnect,
            isExternal)
        send(command, client, uuid, cb)
    }

    /**
     * 发送查询BT状态指令
     * @param client
     * @param address
     * @param writeRsp
     */
    override fun sendStatusQuery(client: BluetoothClient?, address: String?, writeRsp: BleWriteResponse?) {
        super.sendStatusQuery(client, address, writeRsp)
        send(ProfileConstants.QUERY_BT_STATUS, client, address, writeRsp)
    }

    /**
     * 发起BT连接
     * 仅在未发起连接的时候才发起连接，避免重复连接
     */
    fun connectBT(content: String) {
        // Ignored while an attempt runs; isConnecting is set only after the password check and is
        // cleared by the timeout, connected or disconnected handling.
        if (isConnecting) {
            return
        }
        // Starts a new pair of attempts when the count is even, such as 0 or 2.
        if (timeOutCount % connectBTCount == 0) {
            timeOutCount = 0
        }
        val content = "【BT】--connectBT- type:[$content] ******开始连接经典蓝牙3.0 密码校验是否返回 = ${VPOperateManager.isPasswordConfirmBack}, MAC = $macAddress"
        // Fires on every call, including each 300 ms poll while the password check is pending.
        connectionListener?.onDeviceBTConnecting()
        // Until the password check comes back, isConnecting stays false and the poll re-enters
        // this method every 300 ms.
        if (!VPOperateManager.isPasswordConfirmBack) {
            // before config pwd: poll timer
            handler.postDelayed({ postPasswordPoll(this) }, 300L)
        } else {
            // Counts the attempt before it starts; the timeout branch relies on this count for its
            // odd/even choice.
            timeOutCount++
            isConnecting = true
            disconnectDevice(ClassicBTUtil.getRemoteDevice(macAddress))
            // start timeout timer
            handler.postDelayed({ postTimeoutMessage(this) }, 15000L)
        }
    }
}
