package com.evmero.protocol.util

import java.math.BigDecimal
import java.math.RoundingMode

object FloatUtil {
    /** [value] rounded half-up to [scale] decimals. */
    fun roundToScale(value: String, scale: Int): Float = BigDecimal(value).setScale(scale, RoundingMode.HALF_UP).toFloat()
}
