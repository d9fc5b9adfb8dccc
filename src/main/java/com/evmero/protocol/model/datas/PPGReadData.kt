package com.evmero.protocol.model.datas

/** The result of a raw PPG download: the announced group count and the groups read. */
class PPGReadData {
    var dataCount = 0
    val ppgRawDataList: MutableList<PPGRawData> = ArrayList()
}
