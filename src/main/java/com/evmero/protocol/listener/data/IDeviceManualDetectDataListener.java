/*
 * Receives a manual-detect read in parts: a time array with a separate count, a number list, typed
 * data lists, and either a finish call or a failure with a reason.
 */
package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.ManualDetectData;
import com.evmero.protocol.model.datas.ManualDetectDataNoList;
import com.evmero.protocol.model.enums.DeviceManualDataType;
import java.util.List;

public interface IDeviceManualDetectDataListener {
    void readManualDeviceDetectTimeList(int[] times, int count);

    void readManualDeviceDetectDataNoList(List<ManualDetectDataNoList> data);

    void readManualDeviceDetectDataList(DeviceManualDataType type, List<ManualDetectData> data);

    void readManualDeviceDetectDataFinish();

    void readManualDeviceDetectDataFail(String reason);
}
