/*
 * Reports whether a sport control operation succeeded and pushes SportControlDataInfo changes.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.model.datas.SportControlDataInfo

interface ISportControlOptListener {
    fun onSportControlOptSuccess()
    fun onSportControlOptFail()
    fun onSportControlDataChange(info: SportControlDataInfo)
}
