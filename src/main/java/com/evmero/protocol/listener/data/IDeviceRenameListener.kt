/*
 * An IListener whose success returns the name and whose failure returns an ERenameError with the
 * name.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.model.enums.ERenameError

interface IDeviceRenameListener : IListener {
    fun onDeviceRenameFail(error: ERenameError, name: String)
    fun onDeviceRenameSuccess(name: String)
}
