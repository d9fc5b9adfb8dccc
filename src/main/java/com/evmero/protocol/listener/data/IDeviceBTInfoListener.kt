/*
 * Reports BT info support, setting and reading outcomes, and device reports; each success or
 * report carries a BTInfo.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.model.datas.BTInfo

interface IDeviceBTInfoListener {
    fun onDeviceBTFunctionNotSupport()
    fun onDeviceBTInfoSettingSuccess(info: BTInfo)
    fun onDeviceBTInfoSettingFailed()
    fun onDeviceBTInfoReadSuccess(info: BTInfo)
    fun onDeviceBTInfoReadFailed()
    fun onDeviceBTInfoReport(info: BTInfo)
}
