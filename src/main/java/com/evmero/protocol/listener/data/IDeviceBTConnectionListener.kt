/*
 * Reports BT connection state: connecting, connected, disconnected or timed out.
 */
package com.evmero.protocol.listener.data

interface IDeviceBTConnectionListener {
    fun onDeviceBTConnectTimeout()
    fun onDeviceBTConnected()
    fun onDeviceBTDisconnected()
    fun onDeviceBTConnecting()
}
