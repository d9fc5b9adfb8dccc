package com.evmero.protocol.model.datas

import com.evmero.protocol.model.enums.ESex

/** The wearer's profile the watch uses for its calculations. */
data class PersonInfoData(val sex: ESex, val height: Int, val weight: Int, val age: Int, val stepAim: Int)
