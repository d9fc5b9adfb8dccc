/*
 * Setting success returns the times byte; a successful read returns times together with min and
 * max.
 */
package com.evmero.protocol.listener.data

interface ISOSCallTimesListener {
    fun onSOSCallTimesSettingSuccess(times: Byte)
    fun onSOSCallTimesSettingFailed()
    fun onSOSCallTimesReadSuccess(times: Byte, min: Byte, max: Byte)
    fun onSOSCallTimesReadFailed()
}
