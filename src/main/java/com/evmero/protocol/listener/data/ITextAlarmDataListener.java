/*
 * Receives text alarm changes as TextAlarmData.
 */
package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.TextAlarmData;

public interface ITextAlarmDataListener {
    void onAlarmDataChangeListListener(TextAlarmData data);
}
