/*
 * Holds one mutable GPS report: the isOpen flag, longitude, latitude and integer altitude.
 */
package com.evmero.protocol.model.datas

data class ReportGpsLatLongData(
    var isOpen: Boolean,
    var lon: Double,
    var lat: Double,
    var altitude: Int,
)
