/*
 * Adapts the raw manual-detect callbacks into narrower hooks. The list callback splits
 * ManualDetectData into mini-checkup and blood-component lists. Finish and fail map to
 * onReadComplete and onReadFail, with the reason dropped. The time-list and number-list callbacks
 * stay empty, so a subclass that needs them overrides them directly.
 */
package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.BloodComponentManualData;
import com.evmero.protocol.model.datas.ManualDetectData;
import com.evmero.protocol.model.datas.ManualDetectDataNoList;
import com.evmero.protocol.model.datas.MiniCheckupManualData;
import com.evmero.protocol.model.enums.DeviceManualDataType;

import java.util.ArrayList;
import java.util.List;

/** A manual-data listener that hands on the records by kind; subclasses override what they need. */
public abstract class AbsDeviceManualDetectDataListener implements IDeviceManualDetectDataListener {

    public void onMiniCheckupManualDataChange(List<MiniCheckupManualData> data) {
    }

    public void onBloodComponentManualDataChange(List<BloodComponentManualData> data) {
    }

    public void onReadComplete() {
    }

    public void onReadFail() {
    }

    @Override
    public void readManualDeviceDetectTimeList(int[] times, int count) {
    }

    @Override
    public void readManualDeviceDetectDataNoList(List<ManualDetectDataNoList> data) {
    }

    @Override
    public void readManualDeviceDetectDataList(DeviceManualDataType type, List<ManualDetectData> data) {
        List<MiniCheckupManualData> checkups = new ArrayList<>();
        List<BloodComponentManualData> blood = new ArrayList<>();
        // One record can feed both lists or neither. A null data list throws NullPointerException
        // here.
        for (ManualDetectData d : data) {
            if (d.getMiniCheckupData() != null) checkups.add(d.getMiniCheckupData());
            if (d.getBloodComponentData() != null) blood.add(d.getBloodComponentData());
        }
        // Only the list matching type is delivered, and it may be empty: a MINI_CHECKUP call whose
        // records hold only blood data gives an empty list, and any other type calls neither hook.
        if (type == DeviceManualDataType.MINI_CHECKUP) onMiniCheckupManualDataChange(checkups);
        if (type == DeviceManualDataType.BLOOD_COMPOSITION) onBloodComponentManualDataChange(blood);
    }

    @Override
    public void readManualDeviceDetectDataFinish() {
        onReadComplete();
    }

    @Override
    public void readManualDeviceDetectDataFail(String reason) {
        onReadFail();
    }
}
