/*
 * Pairs each sport operation with an integer code, 1 to 4, and maps codes back.
 */
package com.evmero.protocol.model.datas

enum class SportOpCode(val value:Int) {
    START(1),
    PAUSE(2),
    RESUME(3),
    STOP(4);

    companion object {
        fun fromValue(value: Int): SportOpCode? {
            for (opCode in entries) {
                if (opCode.value == value) {
                    return opCode
                }
            }
            // Zero or any other unknown code gives null.
            return null
        }
    }
}
