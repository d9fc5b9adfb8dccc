/*
 * Starts and stops HRV measurement on the device and passes the results to an IHrvDetectListener.
 * Both requests send a 20-byte frame that starts with -0x77, has byte 1 = 0x07, and has byte 2 = 1
 * to start or 2 to stop. Each request replaces the stored listener. handler turns replies into a
 * measured value, a failure state or a stop notice.
 */
package com.evmero.protocol.operate

import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.connect.response.BleWriteResponse
import com.evmero.protocol.BaseOperate
import com.evmero.protocol.listener.data.IHrvDetectListener
import com.evmero.protocol.model.enums.HrvDetectState
import com.evmero.protocol.util.ByteUtil
import com.evmero.protocol.util.LogUtil

class HrvDetectOperate : BaseOperate() {
    /**
     * Null until startHrvDetect or stopHrvDetect runs, so replies that come earlier are dropped
     * silently.
     */
    private var detectListener: IHrvDetectListener? = null

    override fun startHrvDetect(
        mClient: BluetoothClient,
        mac: String,
        bleWriteResponse: BleWriteResponse,
        listener: IHrvDetectListener
    ) {
        super.startHrvDetect(mClient, mac, bleWriteResponse, listener)
        detectListener = listener
        val command = ByteArray(20)
        command[0] = (-0x77).toByte()
        command[1] = 0x07
        command[2] = 0x01
        send(command, mClient, mac, bleWriteResponse)
    }

    override fun stopHrvDetect(
        mClient: BluetoothClient,
        mac: String,
        bleWriteResponse: BleWriteResponse,
        listener: IHrvDetectListener
    ) {
        super.stopHrvDetect(mClient, mac, bleWriteResponse, listener)
        detectListener = listener
        val command = ByteArray(20)
        command[0] = (-0x77).toByte()
        command[1] = 0x07
        command[2] = 0x02
        send(command, mClient, mac, bleWriteResponse)
    }

    /**
     * Frames whose byte 1 is not 0x07 are ignored. On a start reply, byte 3 is a status code: 0
     * means measuring, and byte 4 then holds the value read as unsigned (0xC8 gives 200). Any
     * other code is a failure.
     */
    override fun handler(data: ByteArray) {
        super.handler(data)
        LogUtil.debug("-Hrv测量-", "收到数据: " + ByteUtil.bytesToHexString(data))
        if (data[1] == 0x07.toByte()) {
            when (data[2]) {
                0x01.toByte() -> {
                    // 开始测量
                    val code = data[3].toInt() and 0xff
                    if (code == 0) { // 测量中
                        val value = data[4].toInt() and 0xff
                        detectListener?.onHrvDetect(value)
                    } else {
                        val state = when (code) {
                            // The codes of HrvDetectState: 1 busy, 2 low power, 3 worn off.
                            1 -> HrvDetectState.BUSY
                            2 -> HrvDetectState.LOW_POWER
                            3 -> HrvDetectState.WEAR_OFF
                            else -> return
                        }
                        detectListener?.onDetectFailed(state)
                    }
                }
                // A stop reply is reported whatever its other bytes hold.
                0x02.toByte() -> {
                    // 停止测量
                    detectListener?.onDetectStop()
                }
            }
        }
    }
}
