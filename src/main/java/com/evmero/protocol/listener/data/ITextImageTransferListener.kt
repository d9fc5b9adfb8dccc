package com.evmero.protocol.listener.data

interface ITextImageTransferListener {
    fun onTextImageTransferStartSuccess(isImage: Boolean)
    fun onTextImageTransferComplete(isImage: Boolean)
    fun onTextImageTransferStartFailed(isImage: Boolean)
    fun onTextImageTransferStopSuccess()
}
