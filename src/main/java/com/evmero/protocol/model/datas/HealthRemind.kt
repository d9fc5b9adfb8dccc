/*
 * Immutable reminder window, repeat interval and on flag; copy() derives changed settings.
 */
package com.evmero.protocol.model.datas

import com.evmero.protocol.model.enums.HealthRemindType

data class HealthRemind(
    val remindType: HealthRemindType,
    val startTime: TimeData,
    val endTime: TimeData,
    val interval: Int,
    val status: Boolean
)
