/*
 * Carries one five-minute record, built once through its ten-argument constructor and read back
 * through getters, with no setters. Per-minute heart and respiration samples arrive as int arrays.
 * Steps, blood pressure, MET, stress and glucose are single values for the whole period.
 */
package com.evmero.protocol.model.datas;

/** A five-minute origin record: heart rate and respiration per minute, steps, blood pressure, MET, stress and glucose. */
public class OriginData3 {
    private TimeData mTime;
    private int rateValue;
    /**
     * Stored by reference with no copy or length check, so the getter hands out the same array the
     * caller passed.
     */
    private int[] ppgs;
    private int[] resRates;
    private int stepValue;
    /**
     * Per the class comment this pair is the blood pressure, high value then low value.
     */
    private int highValue;
    private int lowValue;
    private float met;
    private int pressure;
    private float bloodGlucose;

    public OriginData3(TimeData mTime, int rateValue, int[] ppgs, int[] resRates, int stepValue, int highValue, int lowValue, float met, int pressure, float bloodGlucose) {
        this.mTime = mTime;
        this.rateValue = rateValue;
        this.ppgs = ppgs;
        this.resRates = resRates;
        this.stepValue = stepValue;
        this.highValue = highValue;
        this.lowValue = lowValue;
        this.met = met;
        this.pressure = pressure;
        this.bloodGlucose = bloodGlucose;
    }

    public TimeData getmTime() {
        return mTime;
    }

    public int getRateValue() {
        return rateValue;
    }

    public int[] getPpgs() {
        return ppgs;
    }

    public int[] getResRates() {
        return resRates;
    }

    public int getStepValue() {
        return stepValue;
    }

    public int getHighValue() {
        return highValue;
    }

    public int getLowValue() {
        return lowValue;
    }

    public float getMet() {
        return met;
    }

    public int getPressure() {
        return pressure;
    }

    public float getBloodGlucose() {
        return bloodGlucose;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the array contents, and prints null for a null array, instead of
        // an identity hash.
        return "OriginData3{" + "mTime=" + mTime + ", " + "rateValue=" + rateValue + ", " + "ppgs=" + java.util.Arrays.toString(ppgs) + ", " + "resRates=" + java.util.Arrays.toString(resRates) + ", " + "stepValue=" + stepValue + ", " + "highValue=" + highValue + ", " + "lowValue=" + lowValue + ", " + "met=" + met + ", " + "pressure=" + pressure + ", " + "bloodGlucose=" + bloodGlucose + "}";
    }
}
