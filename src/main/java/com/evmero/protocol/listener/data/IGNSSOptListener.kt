/*
 * Listener for GNSS operations: a request passes the operation type with longitude and latitude as
 * doubles, while a report passes a GnssLocationData instead.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.model.datas.GnssLocationData
import com.evmero.protocol.model.enums.EGnssOptType

interface IGNSSOptListener : IListener {
    fun onDeviceGNSSOptRequest(gnssOptType: EGnssOptType, longitude: Double, latitude: Double)
    fun onDeviceGNSSOptReport(gnssOptType: EGnssOptType, data: GnssLocationData)
}
