/*
 * Delivers the read 4G server config and whether a setting succeeded.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.model.datas.NetworkSever4gConfigInfo

interface INetServer4gConfigListener {
    fun onReadSuccess(info: NetworkSever4gConfigInfo)
    fun onSettingSuccess()
    fun onSettingFailed()
}
