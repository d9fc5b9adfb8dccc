/*
 * Pairs a period's start time with its list of HRV values. Both are set once in the constructor,
 * and the list reference is kept as passed, without a copy.
 */
package com.evmero.protocol.model.datas;

/** The HRV values of an origin period. */
public class OriginHRVData {
    private TimeData mTime;
    private java.util.List<Integer> hrvValue;

    public OriginHRVData(TimeData mTime, java.util.List<Integer> hrvValue) {
        this.mTime = mTime;
        this.hrvValue = hrvValue;
    }

    public TimeData getmTime() {
        return mTime;
    }

    public java.util.List<Integer> getHrvValue() {
        return hrvValue;
    }

    @Override
    public String toString() {
        return "OriginHRVData{" + "mTime=" + mTime + ", " + "hrvValue=" + hrvValue + "}";
    }
}
