/*
 * Reports a result as a bare int code.
 */
package com.evmero.protocol.listener.data;

public interface IResponseListener {
    void response(int code);
}
