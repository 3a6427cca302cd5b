/*
 * Handles the two buttons of the printer settings screen: kind 0 saves and any other kind goes
 * back. A save reads the values that listeners left in the fragment's fields, plus the live
 * checkbox and input states from the binding. It writes each value into the fragment's settings
 * map and into AppPreferences, then posts every map entry to the activity's WebView and shows a
 * toast. Switch, mode, size and label fields that are still null are skipped. The map lives on the
 * fragment, so entries from earlier saves stay and are overwritten key by key.
 */
package app.printer;

import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import com.melravan.store.R;

import databinding.PrintSettingsBinding;
import prefs.AppPreferences;
import web.LocalStorageTask;
import web.WebStrings;

/**
 * The fragment creates one instance per button, and kind picks the action.
 */
public final class PrintSettingsClickListener implements View.OnClickListener {
    public final int kind;
    public final PrintSettingsFragment fragment;

    public PrintSettingsClickListener(PrintSettingsFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // Only 0 saves, and 0 is the value used for the save button.
        switch (kind) {
            case 0:
                Boolean enabled = fragment.thermalPrinterEnabled;
                HashMap<String, String> settings = fragment.settings;
                // The local holds the key because the same key is used for both the map entry and
                // the preference near the end.
                String ipAddressKey = "printer_ip_address";
                // The boxed Boolean stays null until something assigns it, and a null value leaves
                // this key untouched in both stores. The map gets the value as text, so true
                // becomes "true".
                if (enabled != null) {
                    String enabledValue = String.valueOf(enabled);
                    settings.put("printer_enable_thermal_printer", enabledValue);
                    AppPreferences.putBoolean("printer_enable_thermal_printer", fragment.thermalPrinterEnabled);
                }
                String connectionMethod = fragment.connectionMethod;
                // The connection spinner listener sets this to "network", "bluetooth" or
                // "webprint". Null means no selection has been reported yet.
                if (connectionMethod != null) {
                    settings.put("printer_connection_method", connectionMethod);
                    AppPreferences.putString("printer_connection_method", fragment.connectionMethod);
                }
                // The map gets the size as text, so 80.0f becomes "80.0". Preferences get it as a
                // float, so the fragment can test it against 48.0f on the next load.
                Float size = fragment.printingSize;
                if (size != null) {
                    String sizeValue = String.valueOf(size);
                    settings.put("printer_printing_size", sizeValue);
                    Float savedSize = fragment.printingSize;
                    // When AppPreferences is not initialized, the preference write is skipped but
                    // the map entry above is still made. Each save replaces the static
                    // AppPreferences.editor with a fresh editor, and apply() writes
                    // asynchronously.
                    if (AppPreferences.isInitialized()) {
                        AppPreferences.editor = AppPreferences.preferences.edit();
                        SharedPreferences.Editor editor = AppPreferences.editor;
                        // Falls back to 0.0f if the value read here is null.
                        if (savedSize == null) {
                            savedSize = Float.valueOf(0.0f);
                        }
                        editor.putFloat("printer_printing_size", savedSize.floatValue()).apply();
                    }
                }
                // Checkbox states come from the live views rather than from fields, so each one is
                // written on every save, unlike the null-guarded values. An unchecked box stores
                // "false".
                PrintSettingsBinding binding = fragment.binding;
                String showStoreName = String.valueOf(binding.showStoreNameCheck.isChecked());
                settings.put("printer_show_store_name", showStoreName);
                String showStoreAddress = String.valueOf(fragment.binding.showStoreAddressCheck.isChecked());
                settings.put("printer_show_store_address", showStoreAddress);
                String showOrderId = String.valueOf(fragment.binding.showOrderIdCheck.isChecked());
                settings.put("printer_show_order_id", showOrderId);
                String showOrderDatetime = String.valueOf(fragment.binding.showOrderDatetimeCheck.isChecked());
                settings.put("printer_show_order_datetime", showOrderDatetime);
                String showCustomerName = String.valueOf(fragment.binding.showCustomerNameCheck.isChecked());
                settings.put("printer_show_customer_name", showCustomerName);
                String showCustomerPhone = String.valueOf(fragment.binding.showCustomerPhoneCheck.isChecked());
                settings.put("printer_show_customer_phone", showCustomerPhone);
                String showDeliveryType = String.valueOf(fragment.binding.showDeliveryTypeCheck.isChecked());
                settings.put("printer_show_delivery_type", showDeliveryType);
                String showDeliveryAddress = String.valueOf(fragment.binding.showDeliveryAddressCheck.isChecked());
                settings.put("printer_show_delivery_address", showDeliveryAddress);
                // Preferences get the same eight states as booleans, while the map holds their
                // "true"/"false" text.
                AppPreferences.putBoolean("printer_show_store_name", binding.showStoreNameCheck.isChecked());
                AppPreferences.putBoolean("printer_show_store_address", fragment.binding.showStoreAddressCheck.isChecked());
                AppPreferences.putBoolean("printer_show_order_id", fragment.binding.showOrderIdCheck.isChecked());
                AppPreferences.putBoolean("printer_show_order_datetime", fragment.binding.showOrderDatetimeCheck.isChecked());
                AppPreferences.putBoolean("printer_show_customer_name", fragment.binding.showCustomerNameCheck.isChecked());
                AppPreferences.putBoolean("printer_show_customer_phone", fragment.binding.showCustomerPhoneCheck.isChecked());
                AppPreferences.putBoolean("printer_show_delivery_type", fragment.binding.showDeliveryTypeCheck.isChecked());
                AppPreferences.putBoolean("printer_show_delivery_address", fragment.binding.showDeliveryAddressCheck.isChecked());
                // PrintSettingsTextWatcher fills the label fields, and onCreateView's setText
                // already triggers it once. So these are set from the first display, and an
                // emptied input saves "" rather than being skipped.
                String orderIdLabel = fragment.orderIdLabel;
                if (orderIdLabel != null) {
                    settings.put("printer_order_id_label", orderIdLabel);
                    AppPreferences.putString("printer_order_id_label", fragment.orderIdLabel);
                }
                String orderDatetimeLabel = fragment.orderDatetimeLabel;
                if (orderDatetimeLabel != null) {
                    settings.put("printer_order_datetime_label", orderDatetimeLabel);
                    AppPreferences.putString("printer_order_datetime_label", fragment.orderDatetimeLabel);
                }
                String customerDetailsLabel = fragment.customerDetailsLabel;
                if (customerDetailsLabel != null) {
                    settings.put("printer_customer_details_label", customerDetailsLabel);
                    AppPreferences.putString("printer_customer_details_label", fragment.customerDetailsLabel);
                }
                String deliveryOrderLabel = fragment.deliveryOrderLabel;
                if (deliveryOrderLabel != null) {
                    settings.put("printer_delivery_order_label", deliveryOrderLabel);
                    AppPreferences.putString("printer_delivery_order_label", fragment.deliveryOrderLabel);
                }
                String selfpickupOrderLabel = fragment.selfpickupOrderLabel;
                if (selfpickupOrderLabel != null) {
                    settings.put("printer_selfpickup_order_label", selfpickupOrderLabel);
                    AppPreferences.putString("printer_selfpickup_order_label", fragment.selfpickupOrderLabel);
                }
                String qtyLabel = fragment.qtyLabel;
                if (qtyLabel != null) {
                    settings.put("printer_qty_label", qtyLabel);
                    AppPreferences.putString("printer_qty_label", fragment.qtyLabel);
                }
                String itemLabel = fragment.itemLabel;
                if (itemLabel != null) {
                    settings.put("printer_item_label", itemLabel);
                    AppPreferences.putString("printer_item_label", fragment.itemLabel);
                }
                String priceLabel = fragment.priceLabel;
                if (priceLabel != null) {
                    settings.put("printer_price_label", priceLabel);
                    AppPreferences.putString("printer_price_label", fragment.priceLabel);
                }
                String totalLabel = fragment.totalLabel;
                if (totalLabel != null) {
                    settings.put("printer_total_label", totalLabel);
                    AppPreferences.putString("printer_total_label", fragment.totalLabel);
                }
                String storeChargeLabel = fragment.storeChargeLabel;
                if (storeChargeLabel != null) {
                    settings.put("printer_store_charge_label", storeChargeLabel);
                    AppPreferences.putString("printer_store_charge_label", fragment.storeChargeLabel);
                }
                String deliveryChargesLabel = fragment.deliveryChargesLabel;
                if (deliveryChargesLabel != null) {
                    settings.put("printer_delivery_charges_label", deliveryChargesLabel);
                    AppPreferences.putString("printer_delivery_charges_label", fragment.deliveryChargesLabel);
                }
                String taxLabel = fragment.taxLabel;
                if (taxLabel != null) {
                    settings.put("printer_tax_label", taxLabel);
                    AppPreferences.putString("printer_tax_label", fragment.taxLabel);
                }
                String couponLabel = fragment.couponLabel;
                if (couponLabel != null) {
                    settings.put("printer_coupon_label", couponLabel);
                    AppPreferences.putString("printer_coupon_label", fragment.couponLabel);
                }
                String customFooterTitleLabel = fragment.customFooterTitleLabel;
                if (customFooterTitleLabel != null) {
                    settings.put("printer_custom_footer_title_label", customFooterTitleLabel);
                    AppPreferences.putString("printer_custom_footer_title_label", fragment.customFooterTitleLabel);
                }
                String customFooterSubtitleLabel = fragment.customFooterSubtitleLabel;
                if (customFooterSubtitleLabel != null) {
                    settings.put("printer_custom_footer_subtitle_label", customFooterSubtitleLabel);
                    AppPreferences.putString("printer_custom_footer_subtitle_label", fragment.customFooterSubtitleLabel);
                }
                // The address and port are taken straight from the inputs and written every time,
                // even when empty. For example, a cleared port field stores "" in both places.
                String ipAddress = fragment.binding.ipAddressInput.getText().toString();
                String port = fragment.binding.portInput.getText().toString();
                settings.put(ipAddressKey, ipAddress);
                settings.put("printer_port", port);
                AppPreferences.putString(ipAddressKey, ipAddress);
                AppPreferences.putString("printer_port", port);
                // The fragment must be attached here, because the WebView is looked up on its host
                // activity.
                WebView webView = fragment.getActivity().findViewById(R.id.webView);
                // Hand every saved setting over to the web page
                for (Map.Entry entry : settings.entrySet()) {
                    // HashMap iteration order is unspecified, so the tasks are queued in no fixed
                    // key order, and keys kept from earlier saves are sent again.
                    String key = (String) entry.getKey();
                    String value = (String) entry.getValue();
                    // When there is no WebView, every entry is skipped but the toast below still
                    // appears. Null keys are skipped as well.
                    if (!(webView == null || key == null)) {
                        String escapedKey = WebStrings.escape(key);
                        // A null value is sent as an empty string, so escape always receives text.
                        if (value == null) {
                            value = "";
                        }
                        // post queues the task on the WebView's UI thread, so the writes run after
                        // onClick returns.
                        webView.post(new LocalStorageTask(webView, escapedKey, WebStrings.escape(value), 1));
                    }
                }
                // The toast is shown once the tasks are queued, not once they have run.
                Toast.makeText(fragment.getActivity(), "Saved Settings", Toast.LENGTH_SHORT).show();
                return;
            default:
                // Kind 1, used by the back button, and every other non-zero kind hand off to the
                // activity's back handling without saving.
                this.fragment.getActivity().onBackPressed();
                return;
        }
    }
}
