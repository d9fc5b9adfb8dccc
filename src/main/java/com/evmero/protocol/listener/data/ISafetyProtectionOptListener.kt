/*
 * Safety protection callbacks: the phone side reports start errors with a nullable state and a
 * start or stop, while the watch side also passes a timestamp.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.model.enums.ESafetyProtectionState

interface ISafetyProtectionOptListener : IListener {
    fun onPhoneSafetyProtectionStartError(status : ESafetyProtectionState?)
    fun onPhoneSafetyProtectionOpt(isStart : Boolean)
    fun onWatchSafetyProtectionOpt(isStart : Boolean, timestamp : Long)
}
