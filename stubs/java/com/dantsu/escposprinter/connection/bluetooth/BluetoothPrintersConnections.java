// Stand-in for the ESC/POS printer library (not served): finds the paired Bluetooth printers.
package com.dantsu.escposprinter.connection.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

public class BluetoothPrintersConnections {
    /** The first paired device of the imaging class (printers), or null when there is none. */
    @SuppressLint("MissingPermission")
    public static BluetoothConnection selectFirstPaired() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return null;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            BluetoothClass deviceClass = device.getBluetoothClass();
            if (deviceClass != null && deviceClass.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
                return new BluetoothConnection(device);
            }
        }
        return null;
    }
}
