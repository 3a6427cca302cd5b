package app.printer;

import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.dantsu.escposprinter.connection.bluetooth.BluetoothPrintersConnections;
import com.melravan.store.util.Constant;

import widget.DropDownList;
import widget.ListPopup;

/**
 * kind 0 handles the connection method spinner and kind 1 the printing size spinner, both with a
 * PrintSettingsFragment host; any other kind casts the host to ListPopup.
 */
public final class PrintSettingsSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final int kind;
    public final Object host;

    public PrintSettingsSpinnerListener(int kind, Object host) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void onItemSelected(AdapterView adapterView, View view, int i, long j) {
        switch (this.kind) {
            case 0:
                PrintSettingsFragment fragment = (PrintSettingsFragment) this.host;
                String networkMethod = "network";
                // Positions 0, 1 and 2 map to "network", "bluetooth" and "webprint"; any other
                // position changes nothing. Visibility 0 shows a layout, 8 removes it.
                if (i == 0) {
                    fragment.connectionMethod = networkMethod;
                    fragment.binding.connectionSettingsLayout.setVisibility(0);
                    fragment.binding.networkSettingsLayout.setVisibility(0);
                    return;
                } else if (i == 1) {
                    fragment.connectionMethod = "bluetooth";
                    // From API 31 Bluetooth needs the runtime permissions BLUETOOTH_CONNECT and
                    // BLUETOOTH_SCAN; earlier releases check BLUETOOTH. Both branches use request
                    // code 104. While permission is missing no printer is picked, yet the method
                    // stays "bluetooth".
                    if (Build.VERSION.SDK_INT >= 31) {
                        if (ContextCompat.checkSelfPermission(fragment.getActivity(), "android.permission.BLUETOOTH_CONNECT") != 0) {
                            ActivityCompat.requestPermissions(fragment.getActivity(), new String[]{"android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN"}, 104);
                        } else {
                            FragmentActivity activity = fragment.getActivity();
                            if (activity != null) {
                                // Overwrites the shared selection with the first paired printer,
                                // or with null when none is paired.
                                if ((Constant.selectedDevice = BluetoothPrintersConnections.selectFirstPaired()) == null) {
                                    Toast.makeText(activity, "No paired Bluetooth printer found", 0).show();
                                } else {
                                    Toast.makeText(activity, "Bluetooth printer selected", 0).show();
                                }
                            }
                        }
                    } else if (ContextCompat.checkSelfPermission(fragment.getActivity(), "android.permission.BLUETOOTH") != 0) {
                        ActivityCompat.requestPermissions(fragment.getActivity(), new String[]{"android.permission.BLUETOOTH"}, 104);
                    } else {
                        FragmentActivity activity = fragment.getActivity();
                        if (activity != null) {
                            if ((Constant.selectedDevice = BluetoothPrintersConnections.selectFirstPaired()) == null) {
                                Toast.makeText(activity, "No paired Bluetooth printer found", 0).show();
                            } else {
                                Toast.makeText(activity, "Bluetooth printer selected", 0).show();
                            }
                        }
                    }
                    fragment.binding.networkSettingsLayout.setVisibility(8);
                    fragment.binding.connectionSettingsLayout.setVisibility(0);
                    return;
                } else if (i != 2) {
                    return;
                } else {
                    fragment.connectionMethod = "webprint";
                    fragment.binding.connectionSettingsLayout.setVisibility(8);
                    fragment.binding.networkSettingsLayout.setVisibility(8);
                    return;
                }
            case 1:
                PrintSettingsFragment printSettings = (PrintSettingsFragment) this.host;
                if (i == 0) {
                    // Position 0 is 48 and 1 is 80; other positions keep the previous size.
                    printSettings.printingSize = Float.valueOf(48.0f);
                } else if (i == 1) {
                    printSettings.printingSize = Float.valueOf(80.0f);
                }
                return;
            default:
                // -1 is AdapterView.INVALID_POSITION.
                if (i != -1) {
                    DropDownList dropDownList = ((ListPopup) this.host).dropDownList;
                    if (dropDownList != null) {
                        dropDownList.setListSelectionHidden(false);
                        return;
                    }
                    return;
                }
                return;
        }
    }

    @Override
    public final void onNothingSelected(AdapterView adapterView) {
        int i = this.kind;
    }
}
