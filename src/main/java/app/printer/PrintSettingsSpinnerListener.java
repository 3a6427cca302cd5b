/*
 * Reacts to selections in the settings spinners and in one other list, with kind choosing the
 * branch and host cast to the type that branch needs. Kind 0 records the connection method on the
 * fragment and shows or hides the connection and network layouts. Choosing Bluetooth also checks
 * permissions and stores the first paired printer in the static Constant.selectedDevice. Kind 1
 * records the paper size, and any other kind treats host as a ListPopup.
 */
package app.printer;

import android.Manifest;
import android.content.pm.PackageManager;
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

public final class PrintSettingsSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final int kind;
    /**
     * host is typed as Object because kinds 0 and 1 cast it to PrintSettingsFragment while the
     * default branch casts it to ListPopup. A mismatched pairing fails with ClassCastException.
     */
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
                // Positions 0, 1 and 2 map to "network", "bluetooth" and "webprint"; any other
                // position changes nothing.
                if (i == 0) {
                    fragment.connectionMethod = "network";
                    fragment.binding.connectionSettingsLayout.setVisibility(View.VISIBLE);
                    fragment.binding.networkSettingsLayout.setVisibility(View.VISIBLE);
                    return;
                } else if (i == 1) {
                    fragment.connectionMethod = "bluetooth";
                    // API 31 and later need BLUETOOTH_CONNECT at runtime, while older versions
                    // check BLUETOOTH. Both paths use request code 104.
                    if (Build.VERSION.SDK_INT >= 31) {
                        if (ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            // When the permission is missing, only the request is made. No device
                            // is chosen on this selection, though the layouts below are still
                            // updated.
                            ActivityCompat.requestPermissions(fragment.getActivity(), new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, 104);
                        } else {
                            FragmentActivity activity = fragment.getActivity();
                            if (activity != null) {
                                // The static Constant.selectedDevice is assigned even when the
                                // result is null, which replaces any earlier choice. The toast
                                // reports which of the two cases occurred.
                                if ((Constant.selectedDevice = BluetoothPrintersConnections.selectFirstPaired()) == null) {
                                    Toast.makeText(activity, "No paired Bluetooth printer found", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(activity, "Bluetooth printer selected", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    } else if (ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(fragment.getActivity(), new String[]{Manifest.permission.BLUETOOTH}, 104);
                    } else {
                        FragmentActivity activity = fragment.getActivity();
                        if (activity != null) {
                            if ((Constant.selectedDevice = BluetoothPrintersConnections.selectFirstPaired()) == null) {
                                Toast.makeText(activity, "No paired Bluetooth printer found", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(activity, "Bluetooth printer selected", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    // Bluetooth hides the network inputs but keeps the connection section visible.
                    // By contrast, network shows both sections and webprint hides both.
                    fragment.binding.networkSettingsLayout.setVisibility(View.GONE);
                    fragment.binding.connectionSettingsLayout.setVisibility(View.VISIBLE);
                    return;
                } else if (i != 2) {
                    return;
                } else {
                    fragment.connectionMethod = "webprint";
                    fragment.binding.connectionSettingsLayout.setVisibility(View.GONE);
                    fragment.binding.networkSettingsLayout.setVisibility(View.GONE);
                    return;
                }
            case 1:
                PrintSettingsFragment printSettings = (PrintSettingsFragment) this.host;
                // Position 0 gives 48 and position 1 gives 80, matching the 48.0f test the
                // fragment uses when restoring. Other positions leave printingSize as it was.
                if (i == 0) {
                    printSettings.printingSize = Float.valueOf(48.0f);
                } else if (i == 1) {
                    printSettings.printingSize = Float.valueOf(80.0f);
                }
                return;
            default:
                // INVALID_POSITION is -1. For any real position, the popup's list, if present, is
                // set to show its selection.
                if (i != AdapterView.INVALID_POSITION) {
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
    }
}
