/*
 * Five mutable float blood values, each 0 until its setter runs. Accessor names keep the field's
 * lower-case first letter after get or set (gettCHO, settAG, gethDL, getlDL), so anything that
 * finds accessors by name must use these exact spellings. toString prints the values in field
 * order.
 */
package com.evmero.protocol.model.datas;

/** Blood components of a mini check-up. */
public class MiniCheckupBloodComponent {
    private float uricAcid;
    private float tCHO;
    private float tAG;
    private float hDL;
    private float lDL;

    public float getUricAcid() {
        return uricAcid;
    }

    public void setUricAcid(float uricAcid) {
        this.uricAcid = uricAcid;
    }

    public float gettCHO() {
        return tCHO;
    }

    public void settCHO(float tCHO) {
        this.tCHO = tCHO;
    }

    public float gettAG() {
        return tAG;
    }

    public void settAG(float tAG) {
        this.tAG = tAG;
    }

    public float gethDL() {
        return hDL;
    }

    public void sethDL(float hDL) {
        this.hDL = hDL;
    }

    public float getlDL() {
        return lDL;
    }

    public void setlDL(float lDL) {
        this.lDL = lDL;
    }

    @Override
    public String toString() {
        return "MiniCheckupBloodComponent{" + "uricAcid=" + uricAcid + ", " + "tCHO=" + tCHO + ", " + "tAG=" + tAG + ", " + "hDL=" + hDL + ", " + "lDL=" + lDL + "}";
    }
}
