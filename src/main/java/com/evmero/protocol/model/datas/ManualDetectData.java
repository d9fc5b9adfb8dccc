/*
 * Pairs one mini check-up record with one blood component record, both set once by the constructor
 * and read through getters. Neither reference is checked, so either may be null, and toString then
 * prints "null" in its place.
 */
package com.evmero.protocol.model.datas;

/** One manual measurement record, of the kind its read asked for. */
public class ManualDetectData {
    private MiniCheckupManualData miniCheckupData;
    private BloodComponentManualData bloodComponentData;

    public ManualDetectData(MiniCheckupManualData miniCheckupData, BloodComponentManualData bloodComponentData) {
        this.miniCheckupData = miniCheckupData;
        this.bloodComponentData = bloodComponentData;
    }

    public MiniCheckupManualData getMiniCheckupData() {
        return miniCheckupData;
    }

    public BloodComponentManualData getBloodComponentData() {
        return bloodComponentData;
    }

    @Override
    public String toString() {
        return "ManualDetectData{" + "miniCheckupData=" + miniCheckupData + ", " + "bloodComponentData=" + bloodComponentData + "}";
    }
}
