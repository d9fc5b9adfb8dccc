/*
 * Holds one night of sleep: a date string, fall-asleep and wake-up times, total, deep and low
 * sleep minutes, and a quality score. All are set once by the constructor.
 */
package com.evmero.protocol.model.datas;

/** One night of sleep; times in minutes. */
public class SleepData {
    /**
     * Kept as a string with no format check; sleepDown and sleepUp carry the actual times as
     * TimeData.
     */
    private String date;
    private TimeData sleepDown;
    private TimeData sleepUp;
    /**
     * The constructor does not check that deepSleepTime plus lowSleepTime equals this total, or
     * that sleepUp follows sleepDown.
     */
    private int allSleepTime;
    private int deepSleepTime;
    private int lowSleepTime;
    private int sleepQulity;

    public SleepData(String date, TimeData sleepDown, TimeData sleepUp, int allSleepTime, int deepSleepTime, int lowSleepTime, int sleepQulity) {
        this.date = date;
        this.sleepDown = sleepDown;
        this.sleepUp = sleepUp;
        this.allSleepTime = allSleepTime;
        this.deepSleepTime = deepSleepTime;
        this.lowSleepTime = lowSleepTime;
        this.sleepQulity = sleepQulity;
    }

    public String getDate() {
        return date;
    }

    public TimeData getSleepDown() {
        return sleepDown;
    }

    public TimeData getSleepUp() {
        return sleepUp;
    }

    public int getAllSleepTime() {
        return allSleepTime;
    }

    public int getDeepSleepTime() {
        return deepSleepTime;
    }

    public int getLowSleepTime() {
        return lowSleepTime;
    }

    public int getSleepQulity() {
        return sleepQulity;
    }

    @Override
    public String toString() {
        return "SleepData{" + "date=" + date + ", " + "sleepDown=" + sleepDown + ", " + "sleepUp=" + sleepUp + ", " + "allSleepTime=" + allSleepTime + ", " + "deepSleepTime=" + deepSleepTime + ", " + "lowSleepTime=" + lowSleepTime + ", " + "sleepQulity=" + sleepQulity + "}";
    }
}
