package com.evmero.protocol.model.datas

class ProductionInfo {
    /** Touch panel firmware version. */
    var tpVersion: String = ""

    override fun toString() = "ProductionInfo(tpVersion=$tpVersion)"
}
