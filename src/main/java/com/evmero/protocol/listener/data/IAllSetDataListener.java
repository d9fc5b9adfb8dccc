/*
 * Receives an AllSetData update through its single callback.
 */
package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.AllSetData;

public interface IAllSetDataListener {
    void onAllSetDataChangeListener(AllSetData data);
}
