/*
 * Reads and sets an always-off-screen mode on ZT163 devices and passes the device's replies to a
 * listener. Each command is three bytes: 0x8f, 0x07, then an action (0x01 on, 0x02 off, 0x03
 * read). Replies echo the action at byte 2 and carry a result at byte 3. One shared instance keeps
 * the listener from the latest readStatus or setStatus call, and handler uses it for every reply,
 * including unsolicited reports.
 */
package com.evmero.protocol.operate

import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.connect.response.BleWriteResponse
import com.evmero.protocol.BaseOperate
import com.evmero.protocol.listener.data.IZT163DeviceAlwaysOffScreenOptListener
import com.evmero.protocol.util.ByteUtil
import com.evmero.protocol.util.LogUtil

class ZT163AlwaysOffScreenOperate private constructor() : BaseOperate() {

    private var listener: IZT163DeviceAlwaysOffScreenOptListener? = null
    companion object {
        /**
         * Created lazily through the holder object, so all callers share one instance and its
         * listener.
         */
        fun getInstance(): ZT163AlwaysOffScreenOperate {
            return SingletonHolder.instance
        }

        private object SingletonHolder {
            val instance = ZT163AlwaysOffScreenOperate()
        }
    }


    override fun readStatus(
        mClient: BluetoothClient?,
        address: String?,
        writeRsp: BleWriteResponse?,
        listener: IZT163DeviceAlwaysOffScreenOptListener?
    ) {
        super.readStatus(mClient, address, writeRsp, listener)
        // Replaces any earlier listener, so replies to older requests also go to this one.
        this.listener = listener
        val command = byteArrayOf(0x8f.toByte(), 0x07, 0x03)
        LogUtil.log("-示例ZT163设备常灭屏-", "读取设备常灭屏状态：${ByteUtil.bytesToHex(command)}")
        send(command, mClient, address, writeRsp)
    }

    override fun setStatus(
        on: Boolean,
        mClient: BluetoothClient?,
        address: String?,
        writeRsp: BleWriteResponse?,
        listener: IZT163DeviceAlwaysOffScreenOptListener?
    ) {
        super.setStatus(on, mClient, address, writeRsp, listener)
        this.listener = listener
        val command = byteArrayOf(0x8f.toByte(), 0x07, if (on) 0x01 else 0x02)
        LogUtil.log("-示例ZT163设备常灭屏-", "设置设备常灭屏>${if (on) "开启" else "关闭"}：${ByteUtil.bytesToHex(command)}")
        send(command, mClient, address, writeRsp)
    }

    override fun handler(value: ByteArray?) {
        super.handler(value)
        LogUtil.log("-示例ZT163设备常灭屏-", "设备常灭屏上报数据->：${ByteUtil.bytesToHex(value)}")
        value?.let {

            val type = value[2]
            val success = value[3]
            when (type) {
                // 设置
                0x01.toByte(), 0x02.toByte() -> {
                    if (success == 0x01.toByte()) {
                        listener?.onZT163DeviceAlwaysOffScreenSettingSuccess(type == 0x01.toByte())
                    } else {
                        listener?.onZT163DeviceAlwaysOffScreenSettingFailed()
                    }
                }
                // 读取 or 设备主动上报，都走这个分支
                0x03.toByte() -> {
                    // Read or report: 0 means not supported; otherwise 0x02 is passed as true and
                    // any other value as false.
                    if (success == 0.toByte()) {
                        listener?.onFunctionNotSupport()
                    } else {
                        listener?.onZT163DeviceAlwaysOffScreenReport(success == 0x02.toByte())
                    }
                }
                else -> {
                    LogUtil.logError("-示例ZT163设备常灭屏-", "设备常灭屏上报异常数据！！！")
                }
            }

        }
    }
}
