/*
 * Immutable alarm range per health type with an on flag, compared by value.
 */
package com.evmero.protocol.model.datas

import com.evmero.protocol.model.enums.EHealthAlarmType

data class HealthAlarmInterval(val healthType: EHealthAlarmType, val ceilingValue: Float, val floorValue: Float, val isOpen: Boolean)
