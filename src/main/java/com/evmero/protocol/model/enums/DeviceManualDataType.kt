/*
 * Encodes a chosen set of manual measurement types as a 4-byte bit mask for the device. Each
 * constant names a bit position, getBitMask shifts 1 by it, and toByteArray ORs the masks together
 * and writes the result least significant byte first.
 */
package com.evmero.protocol.model.enums

enum class DeviceManualDataType(val bitPosition: Int) {
    BLOOD_PRESSURE(0),     // 血压测量
    HEART_RATE(1),         // 心率测量
    BLOOD_GLUCOSE(2),      // 血糖测量
    STRESS(3),             // 压力测量
    BLOOD_OXYGEN(4),       // 血氧测量
    BODY_TEMPERATURE(5),   // 体温测量
    MET(6),                // MET测量
    HRV(7),                // HRV测量
    BLOOD_COMPOSITION(8),  // 血液成分测量
    MINI_CHECKUP(9),       // 迷你体检测量
    EMOTION(10),           // 情绪检测测量
    FATIGUE(11),           // 疲劳检测测量
    SKIN_CONDUCTANCE(12),  // 皮电测量
    ALL(33);               // 所有项（0-31位均为1）

    /**
     * 获取当前测量项对应的位掩码
     */
    fun getBitMask(): Int = 1 shl bitPosition

    companion object {
        /**
         * 将测量项集合转换为4字节数组
         * @param measurementTypes 测量项集合
         * @return 4字节数组
         */
        fun toByteArray(measurementTypes: List<DeviceManualDataType>): ByteArray {
            // ALL short-circuits to all 32 bits set and ignores any other entries in the list.
            if (measurementTypes.contains(ALL)) {
                return byteArrayOf(
                    0xFF.toByte(),
                    0xFF.toByte(),
                    0xFF.toByte(),
                    0xFF.toByte()
                )
            }
            else {
                // An empty list leaves value at 0, giving four zero bytes.
                var value = 0
                for (dataType in measurementTypes) {
                    value = value or dataType.getBitMask()
                }

                val bytes = ByteArray(4)
                // Little-endian order: BLOOD_PRESSURE plus STRESS gives 0b1001 = 9, so the bytes
                // come out as 09 00 00 00.
                bytes[0] = value.toByte()
                bytes[1] = (value shr 8).toByte()
                bytes[2] = (value shr 16).toByte()
                bytes[3] = (value shr 24).toByte()
                return bytes
            }
        }
    }
}
