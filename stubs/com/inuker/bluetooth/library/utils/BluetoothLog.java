/* Stand-in for BluetoothKit's BluetoothLog, which no registry serves: onto android.util.Log. */
package com.inuker.bluetooth.library.utils;

import android.util.Log;

public class BluetoothLog {
    public static void i(String msg) {
        Log.i("BluetoothKit", msg);
    }
}
