/*
 * Receives sport data changes as SportData.
 */
package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.SportData;

public interface ISportDataListener {
    void onSportDataChange(SportData data);
}
