package com.evmero.protocol.model.datas

import com.evmero.protocol.model.enums.ELanguage
import com.evmero.protocol.model.enums.EOprateStauts

// What the watch answers to a setting write: how it went, and the value it now holds.

class TextAlarmData(val status: EOprateStauts, val alarmCount: Int)

class AlarmData2(val status: EOprateStauts, val alarmCount: Int)

class NightTurnWristeData(val status: EOprateStauts, val isOpen: Boolean)

class LanguageData(val status: EOprateStauts, val language: ELanguage)

class FindDeviceData(val status: EOprateStauts, val isFinding: Boolean)

class AllSetData(val status: EOprateStauts, val isOpen: Boolean)
