/*
 * Receives SpO2 data changes as Spo2hData.
 */
package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.Spo2hData;

public interface ISpo2hDataListener {
    void onSpO2HADataChange(Spo2hData data);
}
