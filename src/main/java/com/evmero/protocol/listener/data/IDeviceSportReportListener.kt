/*
 * Receives device-pushed SportControlDataInfo changes.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.model.datas.SportControlDataInfo

interface IDeviceSportReportListener {
    fun onSportControlDataChange(info: SportControlDataInfo)
}
