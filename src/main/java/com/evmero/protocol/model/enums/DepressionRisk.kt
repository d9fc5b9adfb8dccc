/*
 * Maps integer codes 0 to 2 onto three depression-risk levels; fromValue turns any other code into
 * LOW.
 */
package com.evmero.protocol.model.enums

enum class DepressionRisk(val value: Int) {
    LOW(0x00),        // 低风险
    MEDIUM(0x01),     // 中风险
    HIGH(0x02);       // 高风险

    companion object {
        // 根据数值获取对应的枚举，未匹配时返回 LOW
        fun fromValue(value: Int): DepressionRisk {
            return DepressionRisk.values().find { it.value == value } ?: LOW
        }
    }

}
