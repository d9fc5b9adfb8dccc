/*
 * Names the health reminder kinds by a one-byte flag from 0 to 8, where flag 0 stands for all
 * reminders, and the companion turns a received flag back into a kind.
 */
package com.evmero.protocol.model.enums

enum class HealthRemindType(val flag: Byte, var des: String) {
    ALL(0, "所有提醒"), SEDENTARY(
        1,
        "久坐"
    ),
    DRINK_WATER(2, "喝水"), OVERLOOK(3, "远眺"), SPORTS(4, "运动"), TAKE_MEDICINE(
        5,
        "吃药"
    ),
    READING(6, "看书"), GOING_OUT(7, "出行"), WASH(8, "洗手");

    companion object {
        /** Unknown flags fall back to [SEDENTARY]. */
        fun getHealthRemindTypeByFlag(type: Byte): HealthRemindType {
            // Scans the nine entries in declaration order, and because every flag is distinct the
            // first match is the only one.
            for (healthReminType in entries) {
                if (healthReminType.flag == type) {
                    return healthReminType
                }
            }
            return SEDENTARY
        }
    }
}
