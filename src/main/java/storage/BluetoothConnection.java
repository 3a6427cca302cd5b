package storage;

import android.bluetooth.BluetoothSocket;

import java.util.UUID;

/** The open connection to the receipt printer. */
public final class BluetoothConnection {
    /** The serial port profile. */
    public static final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static BluetoothSocket socket;

    private BluetoothConnection() {
    }
}
