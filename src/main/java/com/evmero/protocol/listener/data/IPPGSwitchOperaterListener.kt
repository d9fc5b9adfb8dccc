/*
 * Reads, settings and device reports of the PPG switch each deliver a PPGSwitchStatus.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.model.enums.PPGSwitchStatus

interface IPPGSwitchOperaterListener {
    fun onPPGSwitchStatusRead(status: PPGSwitchStatus)
    fun onPPGSwitchStatusSetting(status: PPGSwitchStatus)
    fun onPPGSwitchStatusReport(status: PPGSwitchStatus)
}
