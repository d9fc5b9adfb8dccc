/*
 * Holds one half-hour summary: its time plus two integer lists, respiratory rates and cardiac
 * loads. All three are fixed by the constructor and read through getters.
 */
package com.evmero.protocol.model.datas;

/** A half-hour summary of the origin records. */
public class OriginHalfHourData {
    private TimeData mTime;
    private java.util.List<Integer> respiratoryRateList;
    private java.util.List<Integer> cardiacLoadList;

    /**
     * Nothing ties the two lists to the same length. Both references are kept as given, so later
     * edits by the caller show through.
     */
    public OriginHalfHourData(TimeData mTime, java.util.List<Integer> respiratoryRateList, java.util.List<Integer> cardiacLoadList) {
        this.mTime = mTime;
        this.respiratoryRateList = respiratoryRateList;
        this.cardiacLoadList = cardiacLoadList;
    }

    public TimeData getmTime() {
        return mTime;
    }

    public java.util.List<Integer> getRespiratoryRateList() {
        return respiratoryRateList;
    }

    public java.util.List<Integer> getCardiacLoadList() {
        return cardiacLoadList;
    }

    @Override
    public String toString() {
        return "OriginHalfHourData{" + "mTime=" + mTime + ", " + "respiratoryRateList=" + respiratoryRateList + ", " + "cardiacLoadList=" + cardiacLoadList + "}";
    }
}
