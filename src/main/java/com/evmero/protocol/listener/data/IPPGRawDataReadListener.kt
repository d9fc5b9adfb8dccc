/*
 * Follows a PPG raw read: a start with a count, per-record calls with index and total, a
 * completion carrying PPGReadData, and a stop.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.model.datas.PPGRawData
import com.evmero.protocol.model.datas.PPGReadData

interface IPPGRawDataReadListener {
    fun onPPGReadStart(count: Int)
    fun onPPGRawDataRead(index: Int, total: Int, data: PPGRawData)
    fun onPPGRawDataReadComplete(data: PPGReadData)
    fun onPPGRawDataReadStop()
}
