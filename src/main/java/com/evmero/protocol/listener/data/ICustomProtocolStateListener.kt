/*
 * Receives auto-detect state changes as AutoDetectStateData.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.model.datas.AutoDetectStateData

interface ICustomProtocolStateListener {
    fun onS22AutoDetectStateChangeListener(data: AutoDetectStateData)
}
