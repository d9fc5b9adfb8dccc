package com.evmero.protocol.listener.base;

/** The result of a connect: code 0 is success. */
public interface IConnectResponse {
    void connectState(int code, Object profile, boolean isOadModel);
}
