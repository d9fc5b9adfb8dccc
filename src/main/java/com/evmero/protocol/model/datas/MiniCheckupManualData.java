/*
 * One stored mini check-up record, fixed by its constructor and read through getters, with no
 * setters. It holds the time, heart, oxygen, a high and low pair, two temperatures, pressure,
 * emotion, fatigue, blood glucose with its risk, and hrv. toString lists them in field order.
 */
package com.evmero.protocol.model.datas;

/** A stored one-step (mini check-up) measurement; timeStamp in epoch seconds. */
public class MiniCheckupManualData {
    /**
     * As a long, the timestamp can be scaled to milliseconds without overflow: 86400 becomes
     * 86,400,000 when multiplied by 1000L.
     */
    private long timeStamp;
    private int heart;
    private int oxygen;
    private int highValue;
    private int lowValue;
    private float temperature;
    private float baseTemperature;
    private int pressure;
    private int emotion;
    private int fatigue;
    private float bloodGlucose;
    private int hrv;
    /**
     * bloodGlucoseRisk is an int stored apart from the float bloodGlucose; neither is derived from
     * the other here.
     */
    private int bloodGlucoseRisk;

    /**
     * Thirteen positional arguments with runs of adjacent ints and floats, so swapped values of
     * the same type compile silently; keep the field order. highValue and lowValue share their
     * names with MiniCheckupResultData, which takes them as bytes, while this class takes ints as
     * they are.
     */
    public MiniCheckupManualData(long timeStamp, int heart, int oxygen, int highValue, int lowValue, float temperature, float baseTemperature, int pressure, int emotion, int fatigue, float bloodGlucose, int hrv, int bloodGlucoseRisk) {
        this.timeStamp = timeStamp;
        this.heart = heart;
        this.oxygen = oxygen;
        this.highValue = highValue;
        this.lowValue = lowValue;
        this.temperature = temperature;
        this.baseTemperature = baseTemperature;
        this.pressure = pressure;
        this.emotion = emotion;
        this.fatigue = fatigue;
        this.bloodGlucose = bloodGlucose;
        this.hrv = hrv;
        this.bloodGlucoseRisk = bloodGlucoseRisk;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public int getHeart() {
        return heart;
    }

    public int getOxygen() {
        return oxygen;
    }

    public int getHighValue() {
        return highValue;
    }

    public int getLowValue() {
        return lowValue;
    }

    public float getTemperature() {
        return temperature;
    }

    public float getBaseTemperature() {
        return baseTemperature;
    }

    public int getPressure() {
        return pressure;
    }

    public int getEmotion() {
        return emotion;
    }

    public int getFatigue() {
        return fatigue;
    }

    public float getBloodGlucose() {
        return bloodGlucose;
    }

    public int getHrv() {
        return hrv;
    }

    public int getBloodGlucoseRisk() {
        return bloodGlucoseRisk;
    }

    @Override
    public String toString() {
        return "MiniCheckupManualData{" + "timeStamp=" + timeStamp + ", " + "heart=" + heart + ", " + "oxygen=" + oxygen + ", " + "highValue=" + highValue + ", " + "lowValue=" + lowValue + ", " + "temperature=" + temperature + ", " + "baseTemperature=" + baseTemperature + ", " + "pressure=" + pressure + ", " + "emotion=" + emotion + ", " + "fatigue=" + fatigue + ", " + "bloodGlucose=" + bloodGlucose + ", " + "hrv=" + hrv + ", " + "bloodGlucoseRisk=" + bloodGlucoseRisk + "}";
    }
}
