package com.evmero.protocol.util

import com.evmero.protocol.model.datas.HRVOriginData

class HrvScoreUtil {
    companion object {
        /** The RR intervals of [datas] in ms (the watch counts in 10 ms), in order, for the Lorenz chart (each one against the next); null when there are none. */
        @JvmStatic
        fun getLorenData(datas: List<HRVOriginData>?): DoubleArray? =
            datas.orEmpty().flatMap { d -> d.rrValue?.filter { it > 0 }?.map { it * 10 }.orEmpty() }
                .map { it.toDouble() }.toDoubleArray().takeIf { it.isNotEmpty() }
    }
}
