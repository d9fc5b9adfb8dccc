/*
 * Receives night wrist-turn data changes as NightTurnWristeData.
 */
package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.NightTurnWristeData;

public interface INightTurnWristeDataListener {
    void onNightTurnWristeDataChange(NightTurnWristeData data);
}
