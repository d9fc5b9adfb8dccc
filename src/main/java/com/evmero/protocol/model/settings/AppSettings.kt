package com.evmero.protocol.model.settings

import com.evmero.protocol.model.enums.EAllSetType
import com.evmero.protocol.model.enums.ESocailMsg
import com.evmero.protocol.model.enums.ETimeMode

/** The clock the watch is set to. */
class DeviceTimeSetting(
    val year: Int, val month: Int, val day: Int, val hour: Int, val minute: Int, val second: Int, val timeMode: ETimeMode
)

/** A switch with a time window and value, [type] saying which. */
class AllSetSetting(
    val type: EAllSetType, val startHour: Int, val startMinute: Int, val endHour: Int, val endMinute: Int, val open: Int, val value: Int
)

/** A notification shown on the watch. */
class ContentSocailSetting(val msgType: ESocailMsg, val title: String, val content: String)

/** Which stored days a read covers: from day [dayOffset] for [dayCount] days, up to [watchDay]. */
class ReadOriginSetting(val dayOffset: Int, val dayCount: Int, val onlyReadOneDay: Boolean, val watchDay: Int)
