/* Stand-in for BluetoothKit's SearchResult (one advertising device found by a scan), which no registry serves. */
package com.inuker.bluetooth.library.search;

public class SearchResult {
    public final String address;
    public final String name;
    public final int rssi;
    public final byte[] scanRecord;

    public SearchResult(String address, String name, int rssi, byte[] scanRecord) {
        this.address = address;
        this.name = name;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }
}
