package com.evmero.protocol.model.settings

import com.evmero.protocol.model.enums.EFunctionStatus

/** The customer protocol's auto-detect switches: 24-hour SpO2. */
class AutoDetectStateSetting(val spo2h24Hour: EFunctionStatus?)
