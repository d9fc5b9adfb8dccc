package com.evmero.protocol.model.datas

import java.util.Calendar

/** A local date and time as the watch keeps it. */
data class TimeData(
    var year: Int,
    var month: Int,
    var day: Int,
    var hour: Int,
    var minute: Int,
    var second: Int = 0,
    var weekDay: Int = 0
) {
    /** A time of day only. */
    constructor(hour: Int, minute: Int) : this(0, 0, 0, hour, minute)

    /** The local time of an epoch second. */
    constructor(timestampSec: Long) : this(0, 0, 0, 0, 0) {
        val c = Calendar.getInstance().apply { timeInMillis = timestampSec * 1000 }
        year = c.get(Calendar.YEAR); month = c.get(Calendar.MONTH) + 1; day = c.get(Calendar.DAY_OF_MONTH)
        hour = c.get(Calendar.HOUR_OF_DAY); minute = c.get(Calendar.MINUTE); second = c.get(Calendar.SECOND)
        weekDay = c.get(Calendar.DAY_OF_WEEK)
    }

    /** Epoch seconds of this local time. */
    val timestampSeconds: Int
        get() = (Calendar.getInstance().apply {
            clear(); set(year, month - 1, day, hour, minute, second)
        }.timeInMillis / 1000).toInt()

    fun toFullDateTimeString() = String.format("%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, second)
}
