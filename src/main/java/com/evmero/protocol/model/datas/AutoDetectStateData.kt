/*
 * Mutable result of one auto-detect report; its two fields start at UNKNOW and UNKONW until set,
 * and toString prints both.
 */
package com.evmero.protocol.model.datas

import com.evmero.protocol.model.enums.ECustomStatus
import com.evmero.protocol.model.enums.EFunctionStatus

class AutoDetectStateData {
    var oprateType: ECustomStatus = ECustomStatus.UNKNOW
    var spo2h24Hour: EFunctionStatus = EFunctionStatus.UNKONW

    override fun toString() = "AutoDetectStateData(oprateType=$oprateType, spo2h24Hour=$spo2h24Hour)"
}
