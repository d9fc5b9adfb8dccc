/*
 * Delivers sleep data per day string, with progress as a fraction and as a per-day count, and a
 * completion call.
 */
package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.SleepData;

public interface ISleepDataListener {
    void onSleepDataChange(String day, SleepData data);

    void onSleepProgress(float progress);

    void onSleepProgressDetail(String day, int count);

    void onReadSleepComplete();
}
