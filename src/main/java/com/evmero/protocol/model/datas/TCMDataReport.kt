/*
 * Pairs a timestamp with integer metrics keyed by TCMType; by default the map is an empty
 * LinkedHashMap.
 */
package com.evmero.protocol.model.datas

import com.evmero.protocol.model.enums.TCMType

data class TCMDataReport(
    val timestamp: Long = 0,
    val metrics: Map<TCMType, Int> = LinkedHashMap() // TCM指标字典
)
