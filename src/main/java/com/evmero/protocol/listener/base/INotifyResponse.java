package com.evmero.protocol.listener.base;

/** The state of the notify channel after a connect: 0 is open. */
public interface INotifyResponse {
    void notifyState(int state);
}
