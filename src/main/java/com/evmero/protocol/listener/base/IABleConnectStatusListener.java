package com.evmero.protocol.listener.base;

/** Connection status changes of one watch; 2 means connected. */
public abstract class IABleConnectStatusListener {
    public abstract void onConnectStatusChanged(String mac, int connectStatus);
}
