/*
 * Receives each AlarmData2 change through one callback.
 */
package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.AlarmData2;

public interface IAlarm2DataListListener {
    void onAlarmDataChangeListListener(AlarmData2 data);
}
