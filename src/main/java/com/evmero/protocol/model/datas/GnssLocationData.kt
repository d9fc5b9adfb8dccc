/*
 * Immutable GNSS reading with fix state, signal strength, coordinates and altitude, compared by
 * value.
 */
package com.evmero.protocol.model.datas

import com.evmero.protocol.model.enums.EGNSSState

data class GnssLocationData(val state: EGNSSState, val rssi: Int, val longitude: Double, val latitude: Double, val altitude: Int)
