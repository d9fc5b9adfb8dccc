/*
 * Gives every INetServer4gConfigListener callback an empty body, so subclasses override only the
 * events they need.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.model.datas.NetworkSever4gConfigInfo

open class AbsNetServer4gConfigListener:INetServer4gConfigListener{
    override fun onReadSuccess(info: NetworkSever4gConfigInfo) {
    }

    override fun onSettingSuccess() {
    }

    override fun onSettingFailed() {
    }
}
