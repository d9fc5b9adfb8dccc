package com.evmero.protocol.profile

import java.util.UUID

/** The watch's GATT layout and the fixed command frames. */
object ProfileConstants {
    @JvmField val serviceUuid: UUID = UUID.fromString("0000e100-0000-1000-8000-00805f9b34fb")
    @JvmField val writeCharacteristicUuid: UUID = UUID.fromString("0000e101-0000-1000-8000-00805f9b34fb")
    @JvmField val characteristicUuid: UUID = UUID.fromString("0000e102-0000-1000-8000-00805f9b34fb")

    /** Classic BT status read: type 0x02 of the 0xBD frames. */
    @JvmField val QUERY_BT_STATUS = ByteArray(20).also { it[0] = 0xBD.toByte(); it[1] = 0x02 }

    /** Heart-rate warning read: byte 3 = 0x02 asks for a read and byte 4 holds the heart-rate tag 0, as in the alarm interval frames. */
    @JvmField val HEART_WARING_READ = ByteArray(20).also { it[0] = 0xAC.toByte(); it[3] = 0x02 }

    /** Production info read; the reply is a 20-byte frame with the same header and byte 18 = 2. */
    @JvmField val productionInfoCommand = byteArrayOf(0xF1.toByte(), 0x02)
}
