/*
 * Renames the connected device over BLE. renameDevice and modifyDeviceName check the name's byte
 * length, remember the name, and send a 20-byte packet tagged with type 1 or 2. parseResponse
 * reads the device's reply, saves the remembered name after a successful type-1 write, and
 * notifies the listener. The listener is stored only in parseResponse, so a length failure before
 * any reply reaches no listener.
 */
package com.evmero.protocol.operate

import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.connect.response.BleWriteResponse
import com.evmero.protocol.BaseOperate
import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.listener.data.IDeviceRenameListener
import com.evmero.protocol.model.enums.ERenameError
import com.evmero.protocol.shareprence.VpSpSaveUtil
import java.nio.charset.Charset

/**
 * 设备重命名
 */
class DeviceRenameOperate : BaseOperate() {
    private var renameListener: IDeviceRenameListener? = null
    /**
     * Holds the name of the last request that passed the length check. Replies report and save
     * this value, so a newer request replaces the name an earlier reply refers to.
     */
    private var deviceName = ""
    override fun renameDevice(
        name: String, client: BluetoothClient, mac: String, response: BleWriteResponse?
    ) {
        super.renameDevice(name, client, mac, response)
        val nameBytes = encodeName(1, name)
        if (nameBytes == null) {
            return
        }
        deviceName = name
        send(buildRenamePacket(1.toByte(), nameBytes), client, mac, response)
    }

    private fun encodeName(type: Int, name: String): ByteArray? {
        val deviceNameBytes = name.toByteArray(Charset.defaultCharset())
        val lengthInByte = deviceNameBytes.size
        // The limit counts bytes in the platform default charset, not characters. Eighteen bytes
        // is what fits after the two header bytes of the 20-byte packet.
        if (lengthInByte !in 1..18) {
            renameListener?.onDeviceRenameFail(ERenameError.LENGTH_1_18_ERROR, name)
            return null
        }
        return deviceNameBytes
    }

    private fun buildRenamePacket(type: Byte, deviceNameBytes: ByteArray): ByteArray {
        //构造设置信息包
        val renamePacket = ByteArray(20)
        // Byte 0 is 0x84, byte 1 is the request type, and the name starts at byte 2. Unused bytes
        // stay zero: a 5-byte name fills bytes 2..6 and leaves 7..19 as 0.
        renamePacket[0] = 0x84.toByte()
        renamePacket[1] = type
        var index = 2
        for (b1 in deviceNameBytes) {
            renamePacket[index] = b1
            index += 1
        }
        return renamePacket
    }

    /**
     * 解析 BLE 返回的字节数组
     *
     * @param data 返回的数据
     */
    override fun parseResponse(data: ByteArray?, listener: IListener?) {
        super.parseResponse(data, listener)
        // A null listener keeps the one stored earlier.
        if (listener != null) renameListener = listener as IDeviceRenameListener?
        if (data != null) {

            val settingType = data[1]
            // data[2]：1 成功，0 失败
            val optType = data[2]
            // Byte 2 drives both branches: 1 reports success, 0 reports DEVICE_MODIFY_ERROR, and
            // any other value reports nothing.
            val flag = data[2].toInt() == 1
            if (flag) {
                if (settingType.toInt() == 1) VpSpSaveUtil.getVpSpVariInstance(context)
                    .saveDeviceName(deviceName)
                renameListener?.onDeviceRenameSuccess(deviceName)
            }
            if (optType.toInt() == 0) {
                renameListener?.onDeviceRenameFail(ERenameError.DEVICE_MODIFY_ERROR, deviceName)
            }
        }
    }

    override fun handler(src: ByteArray?) {
        super.handler(src)
    }

    override fun modifyDeviceName(
        name: String,
        client: BluetoothClient,
        mac: String,
        response: BleWriteResponse?
    ) {
        super.modifyDeviceName(name, client, mac, response)
        val nameBytes = encodeName(2, name)
        if (nameBytes == null) {
            return
        }
        deviceName = name
        send(buildRenamePacket(2.toByte(), nameBytes), client, mac, response)
    }

    companion object
}
