/*
 * Reads and writes the device's health reminders, each made of a type, a start time, an end time,
 * an interval and an on/off switch. Requests are 20-byte frames that start with -0x19, with byte 1
 * = 1 for set and 2 for read. handler sorts replies by byte 1 (0 unsupported, 1 set, 2 read, 3
 * device report) and byte 2 (0 failed, 1 succeeded). The listener is not stored by the request
 * methods; it is passed into each handler call and kept in a field.
 */
package com.evmero.protocol.operate

import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.connect.response.BleWriteResponse
import com.evmero.protocol.BaseOperate
import com.evmero.protocol.listener.IHealthRemindListener
import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.model.datas.HealthRemind
import com.evmero.protocol.model.datas.TimeData
import com.evmero.protocol.model.enums.HealthRemindType
import com.evmero.protocol.util.ByteUtil
import com.evmero.protocol.util.LogUtil

class HealthRemindOperate : BaseOperate() {
    private var remindListener: IHealthRemindListener? = null

    override fun readHealthRemind(
        type: HealthRemindType,
        mClient: BluetoothClient,
        mac: String,
        response: BleWriteResponse?
    ) {
        super.readHealthRemind(type, mClient, mac, response)
        val bytes = buildReadRemindCommand(type)
        LogUtil.debug("-健康提醒-", "发送读取健康提醒命令：" + ByteUtil.bytesToHexString(bytes))
        send(bytes, mClient, mac, response)

    }

    override fun setHealthRemind(
        healthRemind: HealthRemind,
        mClient: BluetoothClient,
        mac: String,
        response: BleWriteResponse?
    ) {
        super.setHealthRemind(healthRemind, mClient, mac, response)
        val bytes = buildSetRemindCommand(healthRemind)
        LogUtil.debug("-健康提醒-", "发送设置健康提醒命令：" + ByteUtil.bytesToHexString(bytes))
        send(bytes, mClient, mac, response)
    }


    override fun handler(bs: ByteArray?, listener: IListener?) {
        super.handler(bs, listener)
        // The unchecked cast runs before the null-frame check, so a null listener, or a listener
        // of any other type, throws even when bs is null.
        val remindListener = listener as IHealthRemindListener
        this.remindListener = remindListener
        if (bs == null) {
            return
        }
        if (bs[1] == 0x00.toByte()) {
            remindListener.functionNotSupport()
        } else if (bs[1] == 0x01.toByte()) {
            //设置
            if (bs[2] == 0x00.toByte()) {
                val remindType = HealthRemindType.getHealthRemindTypeByFlag(bs[3])
                LogUtil.error("-健康提醒-", "设置健康提醒失败:$remindType")
                remindListener.onHealthRemindSettingFailed(remindType)
            } else if (bs[2] == 0x01.toByte()) {
                val remindType = HealthRemindType.getHealthRemindTypeByFlag(bs[3])
                // Reply fields sit one byte later than in the set request, because byte 2 carries
                // the result. Hours and minutes are read as signed bytes, while the interval is
                // masked to 0..255, so 0xB4 reads as 180 and not -76.
                val startTime = TimeData(bs[4].toInt(), bs[5].toInt())
                val endTime = TimeData(bs[6].toInt(), bs[7].toInt())
                val interval = bs[8].toInt() and 0xff
                // Only the exact value 1 means switched on.
                val openFlag = bs[9] == 1.toByte()
                val healthRemind =
                    HealthRemind(remindType, startTime, endTime, interval, openFlag)
                LogUtil.debug("-健康提醒-", "设置健康提醒成功：$healthRemind")
                remindListener.onHealthRemindSettingSuccess(healthRemind)
            }
        } else if (bs[1] == 0x02.toByte()) {
            //读取
            if (bs[2] == 0x00.toByte()) {
                LogUtil.error("-健康提醒-", "读取健康提醒失败")
                remindListener.onHealthRemindReadFailed()
            } else if (bs[2] == 0x01.toByte()) {
                //成功
                val remindType = HealthRemindType.getHealthRemindTypeByFlag(bs[3])
                val startTime = TimeData(bs[4].toInt(), bs[5].toInt())
                val endTime = TimeData(bs[6].toInt(), bs[7].toInt())
                val interval = bs[8].toInt() and 0xff
                val openFlag = bs[9] == 1.toByte()
                val healthRemind =
                    HealthRemind(remindType, startTime, endTime, interval, openFlag)
                // The read counts as complete when bytes 10 and 11 hold equal values.
                // onHealthRemindRead still fires first for that last record, and
                // onHealthRemindReadingComplete follows it.
                val complete = bs[10] == bs[11]
                LogUtil.debug(
                    "-健康提醒-",
                    "收到健康提醒读取：$healthRemind 是否读取完成：$complete"
                )
                remindListener.onHealthRemindRead(healthRemind)
                if (complete) {
                    remindListener.onHealthRemindReadingComplete()
                }
            }
        } else if (bs[1] == 0x03.toByte()) {
            //设备上报
            if (bs[2] == 0x00.toByte()) {
                LogUtil.error("-健康提醒-", "上报健康提醒失败")
                remindListener.onHealthRemindReportFailed()
            } else if (bs[2] == 0x01.toByte()) {
                //成功
                val remindType = HealthRemindType.getHealthRemindTypeByFlag(bs[3])
                // Device reports use the same field layout as set and read replies but have no
                // completion marker.
                val startTime = TimeData(bs[4].toInt(), bs[5].toInt())
                val endTime = TimeData(bs[6].toInt(), bs[7].toInt())
                val interval = bs[8].toInt() and 0xff
                val openFlag = bs[9] == 1.toByte()
                val healthRemind =
                    HealthRemind(remindType, startTime, endTime, interval, openFlag)
                LogUtil.debug("-健康提醒-", "收到健康提醒上报：$healthRemind")
                remindListener.onHealthRemindReport(healthRemind)
            }
        }
    }

    /**
     * Each value keeps only its low 8 bits. An interval of 200 is sent as the byte -56 and comes
     * back as 200 because handler masks it with 0xff, while values above 255 wrap.
     */
    private fun buildSetRemindCommand(remind: HealthRemind): ByteArray {
        val bytes = ByteArray(20)
        //0
        bytes[0] = (-0x19).toByte()
        //1
        bytes[1] = 0x01
        //2 类型
        bytes[2] = remind.remindType.flag
        // 3 开始时间
        bytes[3] = remind.startTime.hour.toByte()
        bytes[4] = remind.startTime.minute.toByte()
        // 4 结束时间
        bytes[5] = remind.endTime.hour.toByte()
        bytes[6] = remind.endTime.minute.toByte()
        // 5 提醒间隔
        bytes[7] = remind.interval.toByte()
        // 6 开关标志
        bytes[8] = (if (remind.status) 1 else 0).toByte()
        return bytes
    }

    /**
     * Byte 2 selects which reminder type to read; the reply may be one or more read frames,
     * handled under byte 1 = 0x02 in handler.
     */
    private fun buildReadRemindCommand(type: HealthRemindType): ByteArray {
        val bytes = ByteArray(20)
        //0
        bytes[0] = (-0x19).toByte()
        //1
        bytes[1] = 0x02
        //2
        bytes[2] = type.flag
        return bytes
    }
}
