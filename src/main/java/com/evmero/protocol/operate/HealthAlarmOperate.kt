/*
 * Sends health alarm and heart warning commands to a device over a BluetoothClient and turns the
 * device's replies into listener callbacks. Every outgoing frame is 20 bytes and starts with
 * -0x54. The request methods keep their listener in a field, so each new request replaces the one
 * that receives later replies. handler reads the reply's result byte (index 3) and operation byte
 * (index 4), calls the alarm listener, posts the function status on success, and also feeds heart
 * rate alarm frames to the heart warning listener.
 */
package com.evmero.protocol.operate

import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.connect.response.BleWriteResponse
import com.evmero.protocol.BaseOperate
import com.evmero.protocol.VPOperateManager
import com.evmero.protocol.listener.data.IDeviceFunctionStatusChangeListener.DeviceFunction
import com.evmero.protocol.listener.data.IHealthAlarmIntervalListener
import com.evmero.protocol.listener.data.IHeartWaringDataListener
import com.evmero.protocol.model.datas.HealthAlarmInterval
import com.evmero.protocol.model.datas.HeartWaringData
import com.evmero.protocol.model.enums.EFunctionStatus
import com.evmero.protocol.model.enums.EHealthAlarmType
import com.evmero.protocol.model.enums.EHeartWaringStatus
import com.evmero.protocol.model.settings.HeartWaringSetting
import com.evmero.protocol.profile.ProfileConstants
import com.evmero.protocol.util.ByteUtil
import com.evmero.protocol.util.VpBleByteUtil

class HealthAlarmOperate : BaseOperate() {
    /**
     * Replaced on every read or set call and null until the first one; replies that arrive while
     * it is null are dropped by the ?. calls in handler.
     */
    private var alarmListener: IHealthAlarmIntervalListener? = null
    private var heartWaringListener: IHeartWaringDataListener? = null

    override fun readHealthAlarmInterval(
        healthAlarmType: EHealthAlarmType,
        mClient: BluetoothClient,
        mac: String,
        response: BleWriteResponse?, listener: IHealthAlarmIntervalListener
    ) {
        super.readHealthAlarmInterval(healthAlarmType, mClient, mac, response, listener)
        this.alarmListener = listener
        // Read request layout: byte 3 = 0x02 (the read operation that handler later sees at index
        // 4 of the reply) and byte 4 = the alarm type tag. Every other byte stays zero.
        val command = ByteArray(20)
        command[0] = (-0x54).toByte()
        command[3] = 0x02
        command[4] = healthAlarmType.tag
        send(command, mClient, mac, response)
    }

    override fun setHealthAlarmInterval(
        healthAlarmInterval: HealthAlarmInterval,
        mClient: BluetoothClient,
        mac: String,
        response: BleWriteResponse?, listener: IHealthAlarmIntervalListener
    ) {
        super.setHealthAlarmInterval(healthAlarmInterval, mClient, mac, response, listener)
        this.alarmListener = listener
        val command = buildHealthAlarmCommand(healthAlarmInterval)
        send(command, mClient, mac, response)
    }

    fun setHeartWaringSetting(
        mClient: BluetoothClient?,
        mac: String?,
        response: BleWriteResponse?,
        heartWaringSetting: HeartWaringSetting,
        heartWaringDataListener: IHeartWaringDataListener
    ) {
        heartWaringListener = heartWaringDataListener
        super.startRequestWithSetting(
            mClient,
            mac,
            response,
            heartWaringSetting
        )
        send(buildHeartWaringCommand(heartWaringSetting), mClient, mac, response)
    }

    fun readHeartWaringData(
        mClient: BluetoothClient?,
        mac: String?,
        response: BleWriteResponse?, heartWaringDataListener: IHeartWaringDataListener
    ) {
        super.startRequest(mClient, mac, response)
        heartWaringListener = heartWaringDataListener
        // Sends the fixed read frame from ProfileConstants; the reply is decoded by handler like
        // any heart rate alarm frame.
        send(ProfileConstants.HEART_WARING_READ, mClient, mac, response)
    }


    /**
     * Reply layout differs from the request: byte 3 is the result (0x10 unsupported, 0x00 failed,
     * 0x01 succeeded) and byte 4 is the operation (0 or 1 set, 2 read). The interval is parsed
     * before the result is checked, so every non-null frame must be at least 7 bytes. Example:
     * bytes 3..4 = 0x01, 0x02 calls onHealthAlarmIntervalReadSuccess(interval, true) and then
     * posts the status.
     */
    override fun handler(data: ByteArray?) {
        super.handler(data)
        if (data != null) {
            val command = data[3]
            val operate = data[4]
            val open = data[5]
            val healthAlarmInterval = parseHealthAlarmInterval(data)
            if (command == 0x10.toByte()) {
                alarmListener?.functionNotSupport()
            } else if (command == 0x00.toByte()) {
                if (operate == 0x00.toByte() || operate == 0x01.toByte()) {
                    alarmListener?.onHealthAlarmIntervalSetting(healthAlarmInterval, false)
                } else if (operate == 0x02.toByte()) {
                    alarmListener?.onHealthAlarmIntervalReadSuccess(healthAlarmInterval, false)
                }
            } else if (command == 0x01.toByte()) {
                if (operate == 0x00.toByte() || operate == 0x01.toByte()) {
                    alarmListener?.onHealthAlarmIntervalSetting(healthAlarmInterval, true)
                } else if (operate == 0x02.toByte()) {
                    alarmListener?.onHealthAlarmIntervalReadSuccess(healthAlarmInterval, true)
                }
                // Only successful replies update the shared function status, and byte 5 of the
                // reply decides SUPPORT_OPEN versus SUPPORT_CLOSE.
                VPOperateManager.getInstance().postFunctionStatusChanged(
                    toDeviceFunction(healthAlarmInterval),
                    if (healthAlarmInterval.isOpen) EFunctionStatus.SUPPORT_OPEN else EFunctionStatus.SUPPORT_CLOSE
                )
            }
            // Heart rate alarm replies, failed and unsupported ones too, also go to the heart
            // warning listener, so both listeners can fire for one frame.
            if (healthAlarmInterval.healthType === EHealthAlarmType.HEART_RATE_ALARM) {
                val heartWaringData = parseHeartWaringData(data)
                heartWaringListener?.onHeartWaringDataChange(heartWaringData)
            }
        }
    }

    /**
     * Byte 6 holds the type tag, bytes 1 and 2 hold the limits, and byte 5 holds the switch. For
     * the temperature type the ceiling spans both bytes in tenths and is divided by 10, so a raw
     * 385 gives 38.5 and the floor is 0. For the blood oxygen type only the floor (byte 2) is
     * read. Any non-zero byte 5 counts as open.
     */
    private fun parseHealthAlarmInterval(command: ByteArray): HealthAlarmInterval {
        val healthType = EHealthAlarmType.getEHealthAlarmTypeWithCMD(command[6])
        val ceilingValue: Float
        val floorValue: Float
        when (healthType) {
            EHealthAlarmType.HIGH_TEMPERATURE_ALARM -> {
                ceilingValue =
                    ByteUtil.twoBytesToInt(command[2], command[1]) / 10f
                floorValue = 0.0f
            }
            EHealthAlarmType.LOW_BLOOD_OXYGEN_ALARM -> {
                ceilingValue = 0.0f
                floorValue = ByteUtil.byteToFloat(command[2])
            }
            else -> {
                ceilingValue = ByteUtil.byteToFloat(command[1])
                floorValue = ByteUtil.byteToFloat(command[2])
            }
        }
        val status = command[5] != 0x00.toByte()
        return HealthAlarmInterval(
            healthType,
            ceilingValue,
            floorValue, status
        )
    }


    /**
     * Heart rate alarm frame holding the high limit, the low limit, an open flag and the alarm
     * type tag. Each limit travels in a single byte.
     */
    private fun buildHeartWaringCommand(heartWaringSetting: HeartWaringSetting): ByteArray {
        // The open flag sits at byte 3 and the type tag at byte 4, the same layout as
        // buildHealthAlarmCommand. Each limit is taken from index 3 of the array that
        // VpBleByteUtil.intToBytes returns.
        val command = ByteArray(20)
        command[0] = (-0x54).toByte()
        command[1] = VpBleByteUtil.intToBytes(heartWaringSetting.heartHigh)[3]
        command[2] = VpBleByteUtil.intToBytes(heartWaringSetting.heartLow)[3]
        if (heartWaringSetting.isOpen()) {
            command[3] = 0x01
        } else {
            command[3] = 0x00
        }
        command[4] = EHealthAlarmType.HEART_RATE_ALARM.tag
        return command
    }

    /**
     * For the temperature type only the ceiling is sent, scaled by 10 and truncated (38.56 gives
     * 385), with intToBytes index 1 in byte 1 and index 0 in byte 2, which mirrors the parse
     * order. Other types send the ceiling and the floor as one byte each. Only the low 8 bits
     * survive, so 120.9 gives 120.
     */
    private fun buildHealthAlarmCommand(healthAlarmInterval: HealthAlarmInterval): ByteArray {
        val command = ByteArray(20)
        command[0] = (-0x54).toByte()
        if (healthAlarmInterval.healthType === EHealthAlarmType.HIGH_TEMPERATURE_ALARM) {
            val bytes: ByteArray =
                ByteUtil.intToBytes((healthAlarmInterval.ceilingValue * 10f).toInt())
            command[1] = bytes[1]
            command[2] = bytes[0]
        } else {
            command[1] = healthAlarmInterval.ceilingValue.toInt().toByte()
            command[2] = healthAlarmInterval.floorValue.toInt().toByte()
        }
        command[3] =
            (if ((healthAlarmInterval.isOpen)) 1 else 0).toByte()
        command[4] = healthAlarmInterval.healthType.tag
        return command
    }

    /**
     * Types without a matching case map to DeviceFunction.UNKNOWN, which is then posted with the
     * open or closed status.
     */
    private fun toDeviceFunction(interval: HealthAlarmInterval): DeviceFunction {
        return when (interval.healthType) {
            EHealthAlarmType.BLOOD_PRESSURE_ALARM -> DeviceFunction.BloodPressureAlarm
            EHealthAlarmType.HEART_RATE_ALARM -> DeviceFunction.HeartRateAlarm
            EHealthAlarmType.HIGH_TEMPERATURE_ALARM -> DeviceFunction.HighTemperatureAlarm
            EHealthAlarmType.LOW_BLOOD_OXYGEN_ALARM -> DeviceFunction.LowBloodOxygenAlarm
            else -> DeviceFunction.UNKNOWN
        }
    }

    /**
     * Only the exact byte 0x01 counts as open; 0x00 and every other value give false.
     * parseHealthAlarmInterval is stricter about length but looser here, because it treats any
     * non-zero byte as open.
     */
    private fun parseOpenFlag(command4: Byte): Boolean {
        return if (command4 == 0x00.toByte() || command4 == 0x01.toByte()) command4 == 0x01.toByte() else false
    }

    /**
     * Frames shorter than 6 bytes return UNKONW and leave the other fields at their defaults.
     * Otherwise the limits come from positions 1 and 2 of byte2HexToIntArr and the switch from
     * byte 5. handler only calls this with non-null data, so the !! holds there.
     */
    private fun parseHeartWaringData(data: ByteArray?): HeartWaringData {
        val heartWaringData = HeartWaringData()
        if (data!!.size < 6) {
            heartWaringData.status = EHeartWaringStatus.UNKONW
            return heartWaringData
        }
        val hexToIntArr = VpBleByteUtil.byte2HexToIntArr(data)
        val heartHigh = hexToIntArr[1]
        val heartLow = hexToIntArr[2]
        val command5 = data[5]
        val heartWaringStatus = parseHeartWaringStatus(data)
        val openFlag = parseOpenFlag(command5)
        heartWaringData.status = heartWaringStatus
        heartWaringData.isOpen = openFlag
        heartWaringData.heartHigh = heartHigh
        heartWaringData.heartLow = heartLow
        return heartWaringData
    }

    /**
     * 0x10 in byte 3 means unsupported whatever byte 4 holds. Otherwise byte 4 picks the operation
     * (1 open, 0 close, 2 read) and byte 3 picks the outcome (1 success, 0 fail). For example
     * bytes 3..4 = 0x00, 0x01 give OPEN_FAIL, and any other pair gives UNKONW.
     */
    private fun parseHeartWaringStatus(data: ByteArray?): EHeartWaringStatus {
        val command3 = data!![3]
        val command4 = data[4]
        if (command3 == 0x10.toByte()) {
            return EHeartWaringStatus.UNSUPPORT
        }
        if (command4 == 0x01.toByte() && command3 == 0x01.toByte()) {
            return EHeartWaringStatus.OPEN_SUCCESS
        }
        if (command4 == 0x01.toByte() && command3 == 0x00.toByte()) {
            return EHeartWaringStatus.OPEN_FAIL
        }
        if (command4 == 0x00.toByte() && command3 == 0x01.toByte()) {
            return EHeartWaringStatus.CLOSE_SUCCESS
        }
        if (command4 == 0x00.toByte() && command3 == 0x00.toByte()) {
            return EHeartWaringStatus.CLOSE_FAIL
        }
        if (command4 == 0x02.toByte() && command3 == 0x01.toByte()) {
            return EHeartWaringStatus.READ_SUCCESS
        }
        return if (command4 == 0x02.toByte() && command3 == 0x00.toByte()) {
            EHeartWaringStatus.READ_FAIL
        } else EHeartWaringStatus.UNKONW

    }
}
