/*
 * Start, completion and start-failure calls carry isText to tell text from image; the stop call
 * carries nothing.
 */
package com.evmero.protocol.listener.data

interface ITextImageTransferListener {
    fun onTextImageTransferStartSuccess(isText: Boolean)
    fun onTextImageTransferComplete(isText: Boolean)
    fun onTextImageTransferStartFailed(isText: Boolean)
    fun onTextImageTransferStopSuccess()
}
