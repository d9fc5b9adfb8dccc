/*
 * Reports health reminder outcomes by phase: an unsupported-function call, setting success or
 * failure, per-item reads with a completion call, and device reports. A setting failure carries
 * only the HealthRemindType.
 */
package com.evmero.protocol.listener

import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.model.datas.HealthRemind
import com.evmero.protocol.model.enums.HealthRemindType

interface IHealthRemindListener : IListener {
    fun functionNotSupport()
    fun onHealthRemindSettingFailed(type: HealthRemindType)
    fun onHealthRemindSettingSuccess(healthRemind: HealthRemind)
    fun onHealthRemindReadFailed()
    fun onHealthRemindRead(healthRemind: HealthRemind)
    fun onHealthRemindReadingComplete()
    fun onHealthRemindReportFailed()
    fun onHealthRemindReport(healthRemind: HealthRemind)
}
