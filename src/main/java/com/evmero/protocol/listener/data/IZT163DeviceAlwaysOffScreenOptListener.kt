/*
 * Setting success and device reports carry the on flag; failure and not-supported calls carry no
 * value.
 */
package com.evmero.protocol.listener.data

interface IZT163DeviceAlwaysOffScreenOptListener {
    fun onZT163DeviceAlwaysOffScreenSettingSuccess(on: Boolean)
    fun onZT163DeviceAlwaysOffScreenSettingFailed()
    fun onFunctionNotSupport()
    fun onZT163DeviceAlwaysOffScreenReport(on: Boolean)
}
