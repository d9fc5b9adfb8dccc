/*
 * Holds one manual blood-component record of five float readings and an int timestamp, fixed at
 * construction since no setters exist. AbsDeviceManualDetectDataListener gathers these into the
 * list it passes to onBloodComponentManualDataChange.
 */
package com.evmero.protocol.model.datas;

/** A manual blood-component measurement; timeStamp in epoch seconds. */
public class BloodComponentManualData {
    /**
     * A signed int of seconds, so values above 2147483647 cannot be stored; the getter returns it
     * unchanged.
     */
    private int timeStamp;
    private float uricAcid;
    private float tCHO;
    private float tAG;
    private float hDL;
    private float lDL;

    public BloodComponentManualData(int timeStamp, float uricAcid, float tCHO, float tAG, float hDL, float lDL) {
        this.timeStamp = timeStamp;
        this.uricAcid = uricAcid;
        this.tCHO = tCHO;
        this.tAG = tAG;
        this.hDL = hDL;
        this.lDL = lDL;
    }

    public int getTimeStamp() {
        return timeStamp;
    }

    public float getUricAcid() {
        return uricAcid;
    }

    public float gettCHO() {
        return tCHO;
    }

    public float gettAG() {
        return tAG;
    }

    public float gethDL() {
        return hDL;
    }

    public float getlDL() {
        return lDL;
    }

    @Override
    public String toString() {
        return "BloodComponentManualData{" + "timeStamp=" + timeStamp + ", " + "uricAcid=" + uricAcid + ", " + "tCHO=" + tCHO + ", " + "tAG=" + tAG + ", " + "hDL=" + hDL + ", " + "lDL=" + lDL + "}";
    }
}
