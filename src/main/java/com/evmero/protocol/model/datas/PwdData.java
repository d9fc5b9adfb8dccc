/*
 * Holds the watch's reply to a password confirmation: two version strings and an integer device
 * number. All are set once in the constructor and exposed read-only.
 */
package com.evmero.protocol.model.datas;

/** What the watch answers to the password confirmation: its firmware and device number. */
public class PwdData {
    private String deviceVersion;
    /**
     * This is a separate string from deviceVersion. Both are stored as given, so either is null if
     * the caller passes null.
     */
    private String deviceTestVersion;
    private int deviceNumber;

    public PwdData(String deviceVersion, String deviceTestVersion, int deviceNumber) {
        this.deviceVersion = deviceVersion;
        this.deviceTestVersion = deviceTestVersion;
        this.deviceNumber = deviceNumber;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public String getDeviceTestVersion() {
        return deviceTestVersion;
    }

    public int getDeviceNumber() {
        return deviceNumber;
    }

    @Override
    public String toString() {
        return "PwdData{" + "deviceVersion=" + deviceVersion + ", " + "deviceTestVersion=" + deviceTestVersion + ", " + "deviceNumber=" + deviceNumber + "}";
    }
}
