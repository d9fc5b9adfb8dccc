/*
 * Describes a device's Bluetooth state: connection status, switch, auto-reconnect, media audio and
 * stored pairing info; toString prints Chinese labels across several lines.
 */
package com.evmero.protocol.model.datas

class BTInfo(
    var status: BTStatus,
    var isBTOpen: Boolean,
    var isAutoCon: Boolean,
    var isAudioOpen: Boolean,
    var isHavePairInfo : Boolean
) {
    override fun toString(): String {
        return "BTInfo(BT状态=$status,\n BT开关是否打开=$isBTOpen, 是否自动回连=$isAutoCon,\n多媒体是否打开=$isAudioOpen, 设备是否有配对信息=$isHavePairInfo)"
    }

    enum class BTStatus(var value: Int) {
        DISCONNECTED(0x00), CONNECTED(0x01), BROADCASTING(0x02);

        companion object {
            /**
             * Scans the constants for a matching value; any value without a match, such as 0x05,
             * falls back to DISCONNECTED.
             */
            fun getBTStatusByValue(value: Int): BTStatus {
                for (btStatus in values()) {
                    if (btStatus.value == value) {
                        return btStatus
                    }
                }
                return DISCONNECTED
            }
        }
    }
}
