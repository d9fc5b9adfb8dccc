/*
 * Delivers password data changes and a connection confirmation timeout.
 */
package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.PwdData;

public interface IPwdDataListener {
    void onPwdDataChange(PwdData data);

    void onConnectionConfirmTimeout();
}
