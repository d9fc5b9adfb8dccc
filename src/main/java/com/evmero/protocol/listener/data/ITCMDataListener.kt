/*
 * TCM data callbacks; the deprecated response callback receives a nullable report.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.model.datas.TCMDataReport

interface ITCMDataListener {
    @Deprecated("该方法设备暂不支持")
    fun onTCMDataResponse(report: TCMDataReport?)
    fun onTCMWriteSuccess()
}
