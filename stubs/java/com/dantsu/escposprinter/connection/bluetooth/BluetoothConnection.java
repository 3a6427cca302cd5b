// Stand-in for the ESC/POS printer library (not served): a paired Bluetooth printer.
package com.dantsu.escposprinter.connection.bluetooth;

import android.bluetooth.BluetoothDevice;

public class BluetoothConnection {
    public final BluetoothDevice device;

    public BluetoothConnection(BluetoothDevice device) {
        this.device = device;
    }
}
