/*
 * Follows a mini-checkup test through integer progress, failure with an error code, stop
 * confirmation, and separate success calls for the overall result and the detail test.
 */
package com.evmero.protocol.listener

import com.evmero.protocol.model.datas.MiniCheckupDetailData
import com.evmero.protocol.model.datas.MiniCheckupResultData
import com.evmero.protocol.model.enums.EMiniCheckupTestErrorCode

interface IMiniCheckupOptListener {
    fun onMiniCheckupTestProgress(progress: Int)
    fun onMiniCheckupTestFailed(code: EMiniCheckupTestErrorCode)
    fun onMiniCheckupStopSuccess()
    fun onMiniCheckupSuccess(result: MiniCheckupResultData)
    fun onMiniCheckupDetailTestSuccess(detail: MiniCheckupDetailData)
}
