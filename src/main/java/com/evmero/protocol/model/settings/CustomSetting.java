/*
 * Builds the custom settings the app writes to the watch, on top of CustomSettingData's protected
 * fields. The constructor sets units, clock format and eleven function statuses. Auto heart and
 * blood pressure detection arrive as booleans and are mapped through open, while the rest are
 * stored as given. Temperature, blood glucose, stress and blood component detection stay at
 * UNSUPPORT unless their setters are called after construction.
 */
package com.evmero.protocol.model.settings;

import com.evmero.protocol.model.enums.EFunctionStatus;

/** The custom settings written to the watch; what it answers with afterwards. */
public class CustomSetting extends CustomSettingData {

    public CustomSetting(boolean haveMetricSystem, boolean metricSystemValue, boolean is24Hour, boolean openAutoHeartDetect,
                         boolean openAutoBpDetect, EFunctionStatus sportOverRemain, EFunctionStatus voiceBpHeart, EFunctionStatus findPhoneUi,
                         EFunctionStatus secondsWatch, EFunctionStatus lowSpo2hRemain, EFunctionStatus skin, EFunctionStatus autoIncall,
                         EFunctionStatus autoHrv, EFunctionStatus disconnectRemind) {
        this.haveMetricSystem = haveMetricSystem;
        this.metricSystemValue = metricSystemValue;
        this.is24Hour = is24Hour;
        // Going through open means these two hold SUPPORT_OPEN or SUPPORT_CLOSE afterwards; for
        // example, true gives SUPPORT_OPEN.
        setOpenAutoHeartDetect(openAutoHeartDetect);
        setOpenAutoBpDetect(openAutoBpDetect);
        // Status arguments are stored unchecked, so a null argument replaces the UNSUPPORT default
        // with null.
        this.sportOverRemain = sportOverRemain;
        this.voiceBpHeart = voiceBpHeart;
        this.findPhoneUi = findPhoneUi;
        this.secondsWatch = secondsWatch;
        this.lowSpo2hRemain = lowSpo2hRemain;
        this.skin = skin;
        this.autoIncall = autoIncall;
        this.autoHrv = autoHrv;
        this.disconnectRemind = disconnectRemind;
    }

    private static EFunctionStatus open(boolean on) {
        return on ? EFunctionStatus.SUPPORT_OPEN : EFunctionStatus.SUPPORT_CLOSE;
    }

    public void setOpenAutoHeartDetect(boolean on) {
        autoHeartDetect = open(on);
    }

    public void setOpenAutoBpDetect(boolean on) {
        autoBpDetect = open(on);
    }

    public void setIsOpenAutoHRV(EFunctionStatus status) {
        autoHrv = status;
    }

    public void setIsOpenAutoTemperatureDetect(EFunctionStatus status) {
        autoTemperatureDetect = status;
    }

    public void setIsOpenBloodGlucoseDetect(EFunctionStatus status) {
        bloodGlucoseDetect = status;
    }

    public void setStressDetect(EFunctionStatus status) {
        stressDetect = status;
    }

    public void setIsOpenBloodComponentDetect(EFunctionStatus status) {
        bloodComponentDetect = status;
    }
}
