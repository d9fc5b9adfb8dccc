/*
 * Read and setting results both carry the HealthAlarmInterval with a success flag; a separate call
 * reports no support.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.model.datas.HealthAlarmInterval

interface IHealthAlarmIntervalListener {
    fun functionNotSupport()
    fun onHealthAlarmIntervalSetting(interval: HealthAlarmInterval, success: Boolean)
    fun onHealthAlarmIntervalReadSuccess(interval: HealthAlarmInterval, success: Boolean)
}
