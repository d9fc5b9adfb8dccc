/*
 * A snapshot of what the watch reports it can do: eight EFunctionStatus flags plus five ints for
 * the day count, protocol version, ECG type and two message lengths. Everything is passed to the
 * constructor and only read back through getters, so a changed capability needs a new instance.
 * toString lists all thirteen values in field order.
 */
package com.evmero.protocol.model.datas;

import com.evmero.protocol.model.enums.EFunctionStatus;

/** The functions the watch supports; wathcDay is how many days of records it keeps. */
public class FunctionDeviceSupportData {
    private int wathcDay;
    private EFunctionStatus autoMeasure;
    private EFunctionStatus heartDetect;
    private EFunctionStatus spo2H;
    private EFunctionStatus bp;
    private EFunctionStatus hrvFunction;
    private EFunctionStatus ecg;
    private EFunctionStatus textAlarm;
    private EFunctionStatus alarm2;
    /**
     * originProtcolVersion and ecgType are plain ints kept exactly as given; no mapping to named
     * values happens here.
     */
    private int originProtcolVersion;
    private int ecgType;
    /**
     * contactMsgLength and allMsgLength are stored as received with no range check, so a zero or
     * negative value passes through unchanged.
     */
    private int contactMsgLength;
    private int allMsgLength;

    /**
     * Arguments are positional. The eight EFunctionStatus values must come in field order from
     * autoMeasure to alarm2, and the four trailing ints in order from originProtcolVersion to
     * allMsgLength. Swapping two arguments of the same type is not caught.
     */
    public FunctionDeviceSupportData(int wathcDay, EFunctionStatus autoMeasure, EFunctionStatus heartDetect, EFunctionStatus spo2H, EFunctionStatus bp, EFunctionStatus hrvFunction, EFunctionStatus ecg, EFunctionStatus textAlarm, EFunctionStatus alarm2, int originProtcolVersion, int ecgType, int contactMsgLength, int allMsgLength) {
        this.wathcDay = wathcDay;
        this.autoMeasure = autoMeasure;
        this.heartDetect = heartDetect;
        this.spo2H = spo2H;
        this.bp = bp;
        this.hrvFunction = hrvFunction;
        this.ecg = ecg;
        this.textAlarm = textAlarm;
        this.alarm2 = alarm2;
        this.originProtcolVersion = originProtcolVersion;
        this.ecgType = ecgType;
        this.contactMsgLength = contactMsgLength;
        this.allMsgLength = allMsgLength;
    }

    public int getWathcDay() {
        return wathcDay;
    }

    public EFunctionStatus getAutoMeasure() {
        return autoMeasure;
    }

    public EFunctionStatus getHeartDetect() {
        return heartDetect;
    }

    public EFunctionStatus getSpo2H() {
        return spo2H;
    }

    public EFunctionStatus getBp() {
        return bp;
    }

    public EFunctionStatus getHrvFunction() {
        return hrvFunction;
    }

    public EFunctionStatus getEcg() {
        return ecg;
    }

    public EFunctionStatus getTextAlarm() {
        return textAlarm;
    }

    public EFunctionStatus getAlarm2() {
        return alarm2;
    }

    public int getOriginProtcolVersion() {
        return originProtcolVersion;
    }

    public int getEcgType() {
        return ecgType;
    }

    public int getContactMsgLength() {
        return contactMsgLength;
    }

    public int getAllMsgLength() {
        return allMsgLength;
    }

    @Override
    public String toString() {
        return "FunctionDeviceSupportData{" + "wathcDay=" + wathcDay + ", " + "autoMeasure=" + autoMeasure + ", " + "heartDetect=" + heartDetect + ", " + "spo2H=" + spo2H + ", " + "bp=" + bp + ", " + "hrvFunction=" + hrvFunction + ", " + "ecg=" + ecg + ", " + "textAlarm=" + textAlarm + ", " + "alarm2=" + alarm2 + ", " + "originProtcolVersion=" + originProtcolVersion + ", " + "ecgType=" + ecgType + ", " + "contactMsgLength=" + contactMsgLength + ", " + "allMsgLength=" + allMsgLength + "}";
    }
}
