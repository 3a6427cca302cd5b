/*
 * Drives the printer settings screen end to end under Robolectric. Each test seeds stored printer
 * preferences, starts MainActivity, then opens the settings fragment through the web bridge and
 * checks what it shows, what edits change on screen and in the fragment's fields, and what saving
 * writes to preferences and to the page's localStorage. The Bluetooth tests switch adapter state,
 * permissions and the bonded device between steps to reach each branch of printer selection and
 * connection. Spinner changes only take effect after the main looper idles, so every selection is
 * followed by an idle.
 */
package com.melravan.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.view.View;

import app.printer.PrintSettingsFragment;

import com.melravan.store.ui.MainActivity;
import com.melravan.store.util.Constant;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import databinding.PrintSettingsBinding;
import prefs.AppPreferences;
import storage.BluetoothConnection;

public class PrintSettingsTest extends StoreTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void storeSettings() {
        // The base class nulls AppPreferences.preferences before this runs (superclass @Before
        // methods run first), so constructing it here reopens the store that the static put calls
        // write to.
        new AppPreferences(app);
        AppPreferences.putBoolean("printer_enable_thermal_printer", true);
        AppPreferences.putString("printer_connection_method", "webprint");
        // The printing size is a float, so it goes straight through the editor rather than a
        // string or boolean helper.
        AppPreferences.preferences.edit().putFloat("printer_printing_size", 48f).apply();
        AppPreferences.putString("printer_ip_address", "192.0.2.7");
        AppPreferences.putString("printer_port", "9100");
        AppPreferences.putBoolean("printer_show_order_id", false);
        AppPreferences.putString("printer_qty_label", "Qté");
        // Selected device and socket are static and outlive any activity, so they are cleared to
        // stop one test's printer leaking into the next.
        Constant.selectedDevice = null;
        BluetoothConnection.socket = null;
        // The activity is built only after the preferences are in place, so the settings screen
        // reads these values when it opens.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Opens the settings the way the page would, idles so the fragment transaction commits, then
     * returns whatever fragment sits in the container.
     */
    private PrintSettingsFragment open() {
        activity.getWebAppInterface().openPrinterSettings();
        shadowOf(Looper.getMainLooper()).idle();
        return (PrintSettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Gives a shadow device an imaging-class Bluetooth class and makes it the adapter's only
     * bonded device, replacing any device bonded earlier.
     */
    private static BluetoothDevice pairedPrinter(String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.IMAGING | 0x80));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        return device;
    }

    @Test
    public void theScreenOpensWithTheStoredSettings() {
        PrintSettingsBinding binding = open().binding;
        assertTrue(binding.enableThermalPrinterSwitch.isChecked());
        assertEquals(View.VISIBLE, binding.printerSettingsLayout.getVisibility());
        // The stored method "webprint" is expected at spinner position 2, and the stored size 48
        // at position 0.
        assertEquals(2, binding.connectionMethodSpinner.getSelectedItemPosition());
        assertEquals(0, binding.printingSizeSpinner.getSelectedItemPosition());
        assertEquals("192.0.2.7", binding.ipAddressInput.getText().toString());
        assertEquals("9100", binding.portInput.getText().toString());
        assertFalse(binding.showOrderIdCheck.isChecked());
        // Keys not written in setup show their defaults: store name checked and the item label
        // "ITEMS".
        assertTrue(binding.showStoreNameCheck.isChecked());
        assertEquals("Qté", binding.qtyLabelInput.getText().toString());
        assertEquals("ITEMS", binding.itemLabelInput.getText().toString());
    }

    @Test
    public void editingShowsTheMatchingSettingsAndPicksThePairedPrinter() {
        PrintSettingsFragment fragment = open();
        PrintSettingsBinding binding = fragment.binding;
        // The switch is handled synchronously: the label hides and the fragment's flag updates
        // without idling the looper.
        binding.enableThermalPrinterSwitch.setChecked(false);
        assertEquals(View.GONE, binding.storeChargeLabel.getVisibility());
        assertEquals(Boolean.FALSE, fragment.thermalPrinterEnabled);
        binding.enableThermalPrinterSwitch.setChecked(true);
        assertEquals(View.VISIBLE, binding.storeChargeLabel.getVisibility());

        // Position 0 maps to "network", position 1 to "bluetooth"; choosing position 2 again hides
        // the whole connection section.
        binding.connectionMethodSpinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("network", fragment.connectionMethod);
        assertEquals(View.VISIBLE, binding.networkSettingsLayout.getVisibility());
        binding.connectionMethodSpinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, binding.connectionSettingsLayout.getVisibility());

        binding.connectionMethodSpinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("bluetooth", fragment.connectionMethod);
        // With no Bluetooth permissions granted, choosing Bluetooth asks the activity for
        // permission with request code 104 and selects no device.
        assertEquals(104, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(Constant.selectedDevice);

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A spinner does not report re-selecting its current position, so the test switches away
        // and back to make the fragment look for a printer again.
        binding.connectionMethodSpinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        binding.connectionMethodSpinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Permissions granted and adapter on, but nothing bonded yet, so a toast reports that no
        // printer was found.
        assertEquals("No paired Bluetooth printer found", ShadowToast.getTextOfLatestToast());
        BluetoothDevice printer = pairedPrinter("AA:BB:CC:DD:EE:FF");
        binding.connectionMethodSpinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        binding.connectionMethodSpinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The selected device must be the very object bonded by pairedPrinter, not an equal copy.
        assertSame(printer, Constant.selectedDevice.device);
        assertEquals(View.GONE, binding.networkSettingsLayout.getVisibility());
        assertEquals(View.VISIBLE, binding.connectionSettingsLayout.getVisibility());

        binding.printingSizeSpinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Size position 1 becomes 80 in the fragment's field.
        assertEquals(Float.valueOf(80f), fragment.printingSize);
    }

    @Test
    public void saveWritesEverySettingAndHandsItToThePageThenBackLeaves() {
        PrintSettingsBinding binding = open().binding;
        binding.portInput.setText("9101");
        binding.showOrderIdCheck.setChecked(true);
        binding.showOrderDatetimeCheck.setChecked(false);
        binding.customFooterTitleLabelInput.setText("It's \"ours\"\n");
        binding.printingSizeSpinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();

        // Saving writes each setting into preferences at once; the page is told later, through
        // tasks posted to the main looper.
        binding.saveButton.performClick();
        assertEquals("9101", AppPreferences.getString("printer_port"));
        assertTrue(AppPreferences.getBoolean("printer_show_order_id"));
        assertEquals("It's \"ours\"\n", AppPreferences.getString("printer_custom_footer_title_label"));
        // A delta of 0 requires exactly 80.
        assertEquals(80f, AppPreferences.preferences.getFloat("printer_printing_size", 0f), 0f);
        assertEquals("Saved Settings", ShadowToast.getTextOfLatestToast());

        // The shadow WebView keeps only the last evaluated script, so tasks are run one at a time
        // and each new script is collected; duplicates are kept once.
        List<String> scripts = new ArrayList<>();
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            String script = shadowOf(activity.webView).getLastEvaluatedJavascript();
            if (script != null && !scripts.contains(script)) {
                scripts.add(script);
            }
        }
        assertTrue(scripts.contains("window.localStorage.setItem('printer_port','9101');"));
        assertTrue(scripts.contains("window.localStorage.setItem('printer_printing_size','80.0');"));
        assertTrue(scripts.contains("window.localStorage.setItem('printer_show_order_datetime','false');"));
        // Quotes and the newline are escaped for the single-quoted JavaScript string: It's "ours"
        // plus a newline becomes It\'s \"ours\"\n.
        assertTrue(scripts.contains(
                "window.localStorage.setItem('printer_custom_footer_title_label','It\\'s \\\"ours\\\"\\n');"));

        binding.backButton.performClick();
        // The container is a static field of MainActivity; leaving the screen hides it and shows
        // the WebView again.
        assertEquals(View.GONE, MainActivity.fragmentContainer.getVisibility());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
    }

    @Test
    public void setMethodConnectsToTheNamedPrinterOrSaysWhyNot() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With the adapter off, setMethod stops at the "Bluetooth not on" message.
        activity.getWebAppInterface().setMethod();
        assertEquals(app.getString(R.string.bluetooth_not_on), ShadowToast.getTextOfLatestToast());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A bonded device at this address still gives "printer not found" and opens no socket.
        pairedPrinter("AA:BB:CC:DD:EE:FF");
        activity.getWebAppInterface().setMethod();
        assertEquals(app.getString(R.string.printer_not_found), ShadowToast.getTextOfLatestToast());
        assertNull(BluetoothConnection.socket);

        // Replacing the bonded device with one at 00:11:22:33:44:55 makes setMethod end with a
        // connected socket.
        pairedPrinter("00:11:22:33:44:55");
        activity.getWebAppInterface().setMethod();
        assertTrue(BluetoothConnection.socket.isConnected());
    }
}
