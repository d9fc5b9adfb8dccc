/*
 * Receives each heart data change as HeartData.
 */
package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.HeartData;

public interface IHeartDataListener {
    void onDataChange(HeartData data);
}
