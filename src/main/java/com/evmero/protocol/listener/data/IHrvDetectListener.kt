/*
 * HRV detection callbacks: an integer result, a failure with a nullable state, or a stop.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.model.enums.HrvDetectState

interface IHrvDetectListener {
    fun onHrvDetect(hrv: Int)

    fun onDetectFailed(detectState: HrvDetectState?)

    fun onDetectStop()
}
