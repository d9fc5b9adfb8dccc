/*
 * Holds one blood-oxygen record: its time plus the oxygen value, cardiac load, HRV and respiration
 * rate as ints. All are set once through the constructor and read back through getters.
 */
package com.evmero.protocol.model.datas;

/** A blood-oxygen record with cardiac load, HRV and respiration. */
public class Spo2hOriginData {
    private TimeData mTime;
    private int oxygenValue;
    private int cardiacLoad;
    private int hRVariation;
    private int respirationRate;

    /**
     * No range check is applied; any int is stored as passed.
     */
    public Spo2hOriginData(TimeData mTime, int oxygenValue, int cardiacLoad, int hRVariation, int respirationRate) {
        this.mTime = mTime;
        this.oxygenValue = oxygenValue;
        this.cardiacLoad = cardiacLoad;
        this.hRVariation = hRVariation;
        this.respirationRate = respirationRate;
    }

    public TimeData getmTime() {
        return mTime;
    }

    public int getOxygenValue() {
        return oxygenValue;
    }

    public int getCardiacLoad() {
        return cardiacLoad;
    }

    /**
     * Named after the field hRVariation, so callers must spell it with the lower-case h.
     */
    public int gethRVariation() {
        return hRVariation;
    }

    public int getRespirationRate() {
        return respirationRate;
    }

    @Override
    public String toString() {
        return "Spo2hOriginData{" + "mTime=" + mTime + ", " + "oxygenValue=" + oxygenValue + ", " + "cardiacLoad=" + cardiacLoad + ", " + "hRVariation=" + hRVariation + ", " + "respirationRate=" + respirationRate + "}";
    }
}
