/*
 * Sends the fixed production-info command from ProfileConstants and decodes the device's reply
 * into a ProductionInfo with only tpVersion set. The result goes to the listener that arrives with
 * the reply, not one registered beforehand.
 */
package com.evmero.protocol.operate

import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.connect.response.BleWriteResponse
import com.evmero.protocol.BaseOperate
import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.listener.data.IReadProductionInfoListener
import com.evmero.protocol.model.datas.ProductionInfo
import com.evmero.protocol.profile.ProfileConstants
import com.evmero.protocol.util.VpBleByteUtil

class ProductionInfoReader : BaseOperate() {
    private var readListener: IReadProductionInfoListener? = null

    /**
     * 解析 BLE 返回的字节数组
     *
     * @param data 返回的数据
     */
    override fun parseResponse(data: ByteArray?, listener: IListener?) {
        // Does not call super.parseResponse, and replaces the stored listener with the one passed
        // on every reply.
        readListener = listener as IReadProductionInfoListener
        val value: Array<String>?
        if (null != data) {
            // byte[] to string[]  十六进制解析字节
            value = VpBleByteUtil.byte2HexToStrArr(data)
            // Only a 20-byte frame whose byte 18 is 2 yields a result; all others are dropped
            // without a callback. The version joins VpBleByteUtil's hex strings for bytes 9 to 14
            // in lower case with dots. %1s only sets a minimum width of 1, so nothing gets padded.
            if (data.size == 20 && data[18].toInt() == 2) {
                val productionInfo = ProductionInfo()
                productionInfo.tpVersion = String.format(
                    "%1s.%1s.%1s.%1s.%1s.%1s",
                    value[9].lowercase(),
                    value[10].lowercase(),
                    value[11].lowercase(),
                    value[12].lowercase(),
                    value[13].lowercase(),
                    value[14].lowercase()
                )
                readListener?.onReadSuccess(productionInfo)
            }
        }
    }

    override fun readProductionInfo(
        client: BluetoothClient,
        mac: String,
        response: BleWriteResponse?
    ) {
        super.readProductionInfo(client, mac, response)
        send(ProfileConstants.productionInfoCommand, client, mac, response)
    }
}
