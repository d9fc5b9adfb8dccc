/*
 * Describes one alarm as a mutable bean: an on/off flag, hour, minute, a seven-character weekday
 * mask and a one-off date string.
 */
package com.evmero.protocol.model.settings;

/** An alarm: time, on/off, and the weekdays it repeats on ("1111111") or the one date it rings ("0000-00-00" when repeating). */
public class Alarm2Setting {
    private boolean open;
    /**
     * Defaults to seven zeros, so no weekday repeats; the setter accepts any string with no length
     * check.
     */
    private String repeatStatus = "0000000";
    private String unRepeatDate = "0000-00-00";
    /**
     * Hour and minute default to 0 and are stored by their setters without a range check.
     */
    private int alarmHour;
    private int alarmMinute;

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public String getRepeatStatus() {
        return repeatStatus;
    }

    public void setRepeatStatus(String repeatStatus) {
        this.repeatStatus = repeatStatus;
    }

    public String getUnRepeatDate() {
        return unRepeatDate;
    }

    public void setUnRepeatDate(String unRepeatDate) {
        this.unRepeatDate = unRepeatDate;
    }

    public int getAlarmHour() {
        return alarmHour;
    }

    public void setAlarmHour(int alarmHour) {
        this.alarmHour = alarmHour;
    }

    public int getAlarmMinute() {
        return alarmMinute;
    }

    public void setAlarmMinute(int alarmMinute) {
        this.alarmMinute = alarmMinute;
    }
}
