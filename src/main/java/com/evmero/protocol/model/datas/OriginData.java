/*
 * Carries one five-minute record: its time, heart rate, step count and a list of oxygen values.
 * All are fixed at construction and exposed only through getters.
 */
package com.evmero.protocol.model.datas;

/** A five-minute origin record. */
public class OriginData {
    private TimeData mTime;
    private int rateValue;
    private int stepValue;
    private java.util.List<Integer> oxygenList;

    public OriginData(TimeData mTime, int rateValue, int stepValue, java.util.List<Integer> oxygenList) {
        this.mTime = mTime;
        this.rateValue = rateValue;
        this.stepValue = stepValue;
        // Keeps the caller's list reference, so later changes to that list show through
        // getOxygenList and toString.
        this.oxygenList = oxygenList;
    }

    public TimeData getmTime() {
        return mTime;
    }

    public int getRateValue() {
        return rateValue;
    }

    public int getStepValue() {
        return stepValue;
    }

    public java.util.List<Integer> getOxygenList() {
        return oxygenList;
    }

    @Override
    public String toString() {
        return "OriginData{" + "mTime=" + mTime + ", " + "rateValue=" + rateValue + ", " + "stepValue=" + stepValue + ", " + "oxygenList=" + oxygenList + "}";
    }
}
