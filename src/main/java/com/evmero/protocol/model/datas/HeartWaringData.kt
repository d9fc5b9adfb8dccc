package com.evmero.protocol.model.datas

import com.evmero.protocol.model.enums.EHeartWaringStatus

/** The watch's heart-rate warning: its range, whether it is on, and how the last operation went. */
class HeartWaringData {
    var status: EHeartWaringStatus = EHeartWaringStatus.UNKONW
    var isOpen = false
    var heartHigh = 0
    var heartLow = 0

    override fun toString() = "HeartWaringData(status=$status, isOpen=$isOpen, heartHigh=$heartHigh, heartLow=$heartLow)"
}
