/*
 * Holds one ECG recording's averages, duration, frequency and filtered samples. The constructor
 * sets them all and there are no setters, so they cannot change afterwards. Values go in through
 * the constructor in field order and come out through the getters. toString prints every sample
 * via Arrays.toString.
 */
package com.evmero.protocol.model.datas;

/** A stored ECG recording. */
public class EcgDetectResult {
    private TimeData timeBean;
    private int aveHeart;
    private int aveHrv;
    private int aveQT;
    private int duration;
    private int frequency;
    /**
     * The constructor keeps the caller's array without copying it, and getFilterSignals returns
     * that same array. A write to it by either side therefore shows up in this object and in
     * toString.
     */
    private int[] filterSignals;

    public EcgDetectResult(TimeData timeBean, int aveHeart, int aveHrv, int aveQT, int duration, int frequency, int[] filterSignals) {
        this.timeBean = timeBean;
        this.aveHeart = aveHeart;
        this.aveHrv = aveHrv;
        this.aveQT = aveQT;
        this.duration = duration;
        this.frequency = frequency;
        this.filterSignals = filterSignals;
    }

    public TimeData getTimeBean() {
        return timeBean;
    }

    public int getAveHeart() {
        return aveHeart;
    }

    public int getAveHrv() {
        return aveHrv;
    }

    public int getAveQT() {
        return aveQT;
    }

    public int getDuration() {
        return duration;
    }

    public int getFrequency() {
        return frequency;
    }

    public int[] getFilterSignals() {
        return filterSignals;
    }

    @Override
    public String toString() {
        return "EcgDetectResult{" + "timeBean=" + timeBean + ", " + "aveHeart=" + aveHeart + ", " + "aveHrv=" + aveHrv + ", " + "aveQT=" + aveQT + ", " + "duration=" + duration + ", " + "frequency=" + frequency + ", " + "filterSignals=" + java.util.Arrays.toString(filterSignals) + "}";
    }
}
