/*
 * Holds the watch's custom settings as protected fields with public getters. CustomSetting uses it
 * to write them, and other code uses it to read the watch's answer. Each function field is an
 * EFunctionStatus that starts at UNSUPPORT, so a field never set reports as unsupported rather
 * than closed. Only the temperature unit has a public setter here; the other fields change only
 * through subclasses or same-package code.
 */
package com.evmero.protocol.model.settings;

import com.evmero.protocol.model.enums.EFunctionStatus;
import com.evmero.protocol.model.enums.ETemperatureUnit;

/** The watch's custom settings: units, clock format and its automatic functions. */
public class CustomSettingData {
    /**
     * All three booleans start false, so on a fresh instance isHaveMetricSystem,
     * isMetricSystemValue and is24Hour all return false.
     */
    protected boolean haveMetricSystem;
    protected boolean metricSystemValue;
    protected boolean is24Hour;
    /**
     * UNSUPPORT differs from SUPPORT_CLOSE: per EFunctionStatus, the first means the watch lacks
     * the function, the second that it has the function switched off.
     */
    protected EFunctionStatus autoHeartDetect = EFunctionStatus.UNSUPPORT;
    protected EFunctionStatus autoBpDetect = EFunctionStatus.UNSUPPORT;
    protected EFunctionStatus sportOverRemain = EFunctionStatus.UNSUPPORT;
    protected EFunctionStatus voiceBpHeart = EFunctionStatus.UNSUPPORT;
    protected EFunctionStatus findPhoneUi = EFunctionStatus.UNSUPPORT;
    protected EFunctionStatus secondsWatch = EFunctionStatus.UNSUPPORT;
    protected EFunctionStatus lowSpo2hRemain = EFunctionStatus.UNSUPPORT;
    protected EFunctionStatus skin = EFunctionStatus.UNSUPPORT;
    protected EFunctionStatus autoIncall = EFunctionStatus.UNSUPPORT;
    protected EFunctionStatus autoHrv = EFunctionStatus.UNSUPPORT;
    protected EFunctionStatus disconnectRemind = EFunctionStatus.UNSUPPORT;
    protected EFunctionStatus autoTemperatureDetect = EFunctionStatus.UNSUPPORT;
    protected EFunctionStatus bloodGlucoseDetect = EFunctionStatus.UNSUPPORT;
    protected EFunctionStatus stressDetect = EFunctionStatus.UNSUPPORT;
    protected EFunctionStatus bloodComponentDetect = EFunctionStatus.UNSUPPORT;
    /**
     * Holds NONE, not CELSIUS or FAHRENHEIT, until setTemperatureUnit is called; that setter also
     * accepts null.
     */
    protected ETemperatureUnit temperatureUnit = ETemperatureUnit.NONE;

    public boolean isHaveMetricSystem() {
        return haveMetricSystem;
    }

    public boolean isMetricSystemValue() {
        return metricSystemValue;
    }

    public boolean is24Hour() {
        return is24Hour;
    }

    public EFunctionStatus getAutoHeartDetect() {
        return autoHeartDetect;
    }

    public EFunctionStatus getAutoBpDetect() {
        return autoBpDetect;
    }

    public EFunctionStatus getSportOverRemain() {
        return sportOverRemain;
    }

    public EFunctionStatus getVoiceBpHeart() {
        return voiceBpHeart;
    }

    public EFunctionStatus getFindPhoneUi() {
        return findPhoneUi;
    }

    public EFunctionStatus getSecondsWatch() {
        return secondsWatch;
    }

    public EFunctionStatus getLowSpo2hRemain() {
        return lowSpo2hRemain;
    }

    public EFunctionStatus getSkin() {
        return skin;
    }

    public EFunctionStatus getAutoIncall() {
        return autoIncall;
    }

    public EFunctionStatus getAutoHrv() {
        return autoHrv;
    }

    public EFunctionStatus getDisconnectRemind() {
        return disconnectRemind;
    }

    public EFunctionStatus getAutoTemperatureDetect() {
        return autoTemperatureDetect;
    }

    public EFunctionStatus getBloodGlucoseDetect() {
        return bloodGlucoseDetect;
    }

    public EFunctionStatus getStressDetect() {
        return stressDetect;
    }

    public EFunctionStatus getBloodComponentDetect() {
        return bloodComponentDetect;
    }

    public ETemperatureUnit getTemperatureUnit() {
        return temperatureUnit;
    }

    /**
     * This is the class's only public setter; CustomSetting's constructor leaves the unit at NONE.
     */
    public void setTemperatureUnit(ETemperatureUnit temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }
}
