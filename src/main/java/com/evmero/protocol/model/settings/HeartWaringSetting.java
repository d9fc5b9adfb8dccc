/*
 * An immutable heart-rate warning: high and low thresholds plus an on/off flag. All are final and
 * fixed at construction, with no check that low is below high.
 */
package com.evmero.protocol.model.settings;

public class HeartWaringSetting {
    private final int heartHigh;
    private final int heartLow;
    private final boolean open;

    public HeartWaringSetting(int heartHigh, int heartLow, boolean open) {
        this.heartHigh = heartHigh;
        this.heartLow = heartLow;
        this.open = open;
    }

    public int getHeartHigh() {
        return heartHigh;
    }

    public int getHeartLow() {
        return heartLow;
    }

    public boolean isOpen() {
        return open;
    }
}
