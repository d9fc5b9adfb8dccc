/*
 * An IListener that receives the ProductionInfo when a read succeeds.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.model.datas.ProductionInfo

interface IReadProductionInfoListener : IListener {
    fun onReadSuccess(info: ProductionInfo)
}
