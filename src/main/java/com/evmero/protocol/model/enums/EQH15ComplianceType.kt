/*
 * Compliance goal types tagged 0 to 6 with English labels, looked up from an integer tag.
 */
package com.evmero.protocol.model.enums

/**
 * @describe 达标类型
 */
enum class EQH15ComplianceType(val tag: Byte, val des: String) {
    BIOS_AGE(0, "BIOS Age"),
    HEART_AGE(1, "Heart Age"),
    FITNESS_AGE(2, "Fitness Age"),
    STEPS_GOAL(3, "Steps goal"),
    NUTRITION_GOAL(4, "Nutrition goal"),
    ALL_GOALS_ACHIEVED(5, "All goals achieved"),
    NEW_FITNESS_GOAL(6, "New fitness goals");

    companion object {
        /**
         * 根据标识获取对应的达标类型
         * @param tag 标识
         * @return 对应的达标类型，未匹配时返回 BIOS_AGE
         */
        fun getTypeWithTag(tag: Int): EQH15ComplianceType {
            // Each tag byte widens to Int before comparing; an unmatched tag such as 7 returns
            // BIOS_AGE, the same as tag 0.
            return entries.lastOrNull { it.tag.toInt() == tag } ?: BIOS_AGE
        }
    }
}
