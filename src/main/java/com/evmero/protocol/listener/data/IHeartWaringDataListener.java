/*
 * Receives heart warning data changes as HeartWaringData.
 */
package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.HeartWaringData;

public interface IHeartWaringDataListener {
    void onHeartWaringDataChange(HeartWaringData data);
}
