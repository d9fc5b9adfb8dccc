package com.evmero.protocol.model.datas

import com.evmero.protocol.model.enums.PPGTestMode

/** One group of raw PPG data: its seconds, start time (epoch seconds), crc and announced length. */
class PPGRawData(val index: Int, val mode: PPGTestMode) {
    val ppgSecondDataList: MutableList<PPGSecondData> = ArrayList()
    var timestamp: Long = 0
    var crc = 0
    var count = 0

    override fun toString() = "PPGRawData(index=$index, mode=$mode, seconds=${ppgSecondDataList.size}, timestamp=$timestamp, crc=$crc, count=$count)"
}
