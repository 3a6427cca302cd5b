/*
 * Builds the printer settings screen and holds the working copy of its values in public fields.
 * onCreateView attaches each listener before restoring the stored value, so the restore itself
 * reaches the listener and fills the matching field. PrintSettingsClickListener later reads those
 * fields and the checkbox views to save. The settings map is owned here and shared with that save
 * handler.
 */
package app.printer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.melravan.store.R;

import java.util.HashMap;

import databinding.PrintSettingsBinding;
import prefs.AppPreferences;

/**
 * The fields are public so the listener classes in this package can read and write them directly.
 * Each boxed or String field is null until a listener assigns it.
 */
public class PrintSettingsFragment extends Fragment {
    /**
     * This is assigned in onCreateView, and every listener dereferences it.
     */
    public PrintSettingsBinding binding;
    public Boolean thermalPrinterEnabled;
    public String connectionMethod;
    public Float printingSize;
    /**
     * The map is reused across saves, so a key written once stays until it is overwritten.
     */
    public final HashMap<String, String> settings = new HashMap();
    public String orderIdLabel;
    public String orderDatetimeLabel;
    public String customerDetailsLabel;
    public String deliveryOrderLabel;
    public String selfpickupOrderLabel;
    public String qtyLabel;
    public String itemLabel;
    public String priceLabel;
    public String totalLabel;
    public String storeChargeLabel;
    public String deliveryChargesLabel;
    public String taxLabel;
    public String couponLabel;
    public String customFooterTitleLabel;
    public String customFooterSubtitleLabel;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = inflater.inflate(R.layout.fragment_print_setting, viewGroup, false);
        PrintSettingsBinding binding = (PrintSettingsBinding) DataBindingUtil.mapper.getDataBinder(inflate, R.layout.fragment_print_setting);
        this.binding = binding;
        // The new instance is not kept; the static AppPreferences calls below come after it.
        new AppPreferences(getActivity());
        // The listener is attached before setChecked, so a restored state change reaches it.
        // setChecked notifies only when the state actually changes.
        binding.enableThermalPrinterSwitch.setOnCheckedChangeListener(new ToggleCheckListener(0, this));
        // Both branches apply the stored flag. The settings panel is visible only when the flag
        // reads true.
        if (AppPreferences.getBoolean("printer_enable_thermal_printer")) {
            this.binding.enableThermalPrinterSwitch.setChecked(AppPreferences.getBoolean("printer_enable_thermal_printer"));
            this.binding.printerSettingsLayout.setVisibility(View.VISIBLE);
        } else {
            this.binding.printerSettingsLayout.setVisibility(View.GONE);
            this.binding.enableThermalPrinterSwitch.setChecked(AppPreferences.getBoolean("printer_enable_thermal_printer"));
        }
        this.binding.connectionMethodSpinner.setOnItemSelectedListener(new PrintSettingsSpinnerListener(0, this));
        // The stored text maps to positions 1 and 2. Any other value, including one never saved,
        // selects 0, which the spinner listener treats as network.
        if (AppPreferences.getString("printer_connection_method").equals("bluetooth")) {
            this.binding.connectionMethodSpinner.setSelection(1);
        } else if (AppPreferences.getString("printer_connection_method").equals("webprint")) {
            this.binding.connectionMethodSpinner.setSelection(2);
        } else {
            this.binding.connectionMethodSpinner.setSelection(0);
        }
        this.binding.printingSizeSpinner.setOnItemSelectedListener(new PrintSettingsSpinnerListener(1, this));
        // Only exactly 48.0f selects position 0. Anything else selects position 1, which the
        // listener turns into 80.0f, and that includes the 0.0f used when nothing is stored or
        // AppPreferences is not initialized.
        if ((AppPreferences.isInitialized()
                ? AppPreferences.preferences.getFloat("printer_printing_size", 0.0f)
                : 0.0f) == 48.0f) {
            this.binding.printingSizeSpinner.setSelection(0);
        } else {
            this.binding.printingSizeSpinner.setSelection(1);
        }
        // The inputs are filled only when both the stored address and the stored port are
        // non-empty. If either is empty, both inputs keep the layout's text.
        if (!(AppPreferences.getString("printer_ip_address").equals("") || AppPreferences.getString("printer_port").equals(""))) {
            this.binding.ipAddressInput.setText(AppPreferences.getString("printer_ip_address"));
            this.binding.portInput.setText(AppPreferences.getString("printer_port"));
        }
        // Checkbox states are not mirrored in fields, so the save handler reads these views
        // directly.
        this.binding.showStoreNameCheck.setChecked(AppPreferences.isShown("printer_show_store_name"));
        this.binding.showStoreAddressCheck.setChecked(AppPreferences.isShown("printer_show_store_address"));
        this.binding.showOrderIdCheck.setChecked(AppPreferences.isShown("printer_show_order_id"));
        this.binding.showOrderDatetimeCheck.setChecked(AppPreferences.isShown("printer_show_order_datetime"));
        // Each watcher is attached before setText, so setting the stored text or its fallback
        // fires afterTextChanged and fills the label field. The number is the watcher's kind; for
        // example, 8 writes orderIdLabel.
        this.binding.orderIdLabelInput.addTextChangedListener(new PrintSettingsTextWatcher(this, 8));
        this.binding.orderIdLabelInput.setText(AppPreferences.getStringOrDefault("printer_order_id_label", "Order id"));
        this.binding.orderDatetimeLabelInput.addTextChangedListener(new PrintSettingsTextWatcher(this, 9));
        this.binding.orderDatetimeLabelInput.setText(AppPreferences.getStringOrDefault("printer_order_datetime_label", "Order date"));
        this.binding.customerDetailsLabelInput.addTextChangedListener(new PrintSettingsTextWatcher(this, 10));
        this.binding.customerDetailsLabelInput.setText(AppPreferences.getStringOrDefault("printer_customer_details_label", "Customer details"));
        this.binding.showCustomerNameCheck.setChecked(AppPreferences.isShown("printer_show_customer_name"));
        this.binding.showCustomerPhoneCheck.setChecked(AppPreferences.isShown("printer_show_customer_phone"));
        this.binding.showDeliveryTypeCheck.setChecked(AppPreferences.isShown("printer_show_delivery_type"));
        this.binding.deliveryOrderLabelInput.addTextChangedListener(new PrintSettingsTextWatcher(this, 11));
        this.binding.deliveryOrderLabelInput.setText(AppPreferences.getStringOrDefault("printer_delivery_order_label", "Delivery"));
        this.binding.selfpickupOrderLabelInput.addTextChangedListener(new PrintSettingsTextWatcher(this, 12));
        this.binding.selfpickupOrderLabelInput.setText(AppPreferences.getStringOrDefault("printer_selfpickup_order_label", "Takeaway order"));
        this.binding.showDeliveryAddressCheck.setChecked(AppPreferences.isShown("printer_show_delivery_address"));
        this.binding.qtyLabelInput.addTextChangedListener(new PrintSettingsTextWatcher(this, 13));
        this.binding.qtyLabelInput.setText(AppPreferences.getStringOrDefault("printer_qty_label", "QTY"));
        // Kind 14 falls into the watcher's default branch, which writes itemLabel.
        this.binding.itemLabelInput.addTextChangedListener(new PrintSettingsTextWatcher(this, 14));
        this.binding.itemLabelInput.setText(AppPreferences.getStringOrDefault("printer_item_label", "ITEMS"));
        this.binding.priceLabelInput.addTextChangedListener(new PrintSettingsTextWatcher(this, 0));
        this.binding.priceLabelInput.setText(AppPreferences.getStringOrDefault("printer_price_label", "PRICE"));
        this.binding.totalLabelInput.addTextChangedListener(new PrintSettingsTextWatcher(this, 1));
        this.binding.totalLabelInput.setText(AppPreferences.getStringOrDefault("printer_total_label", "TOTAL"));
        this.binding.storeChargeLabelInput.addTextChangedListener(new PrintSettingsTextWatcher(this, 2));
        this.binding.storeChargeLabelInput.setText(AppPreferences.getStringOrDefault("printer_store_charge_label", "Store charges"));
        this.binding.deliveryChargesLabelInput.addTextChangedListener(new PrintSettingsTextWatcher(this, 3));
        this.binding.deliveryChargesLabelInput.setText(AppPreferences.getStringOrDefault("printer_delivery_charges_label", "Delivery charges"));
        this.binding.taxLabelInput.addTextChangedListener(new PrintSettingsTextWatcher(this, 4));
        this.binding.taxLabelInput.setText(AppPreferences.getStringOrDefault("printer_tax_label", "Tax"));
        this.binding.couponLabelInput.addTextChangedListener(new PrintSettingsTextWatcher(this, 5));
        this.binding.couponLabelInput.setText(AppPreferences.getStringOrDefault("printer_coupon_label", "Coupon"));
        this.binding.customFooterTitleLabelInput.addTextChangedListener(new PrintSettingsTextWatcher(this, 6));
        this.binding.customFooterTitleLabelInput.setText(AppPreferences.getStringOrDefault("printer_custom_footer_title_label", "Terms and conditions"));
        this.binding.customFooterSubtitleLabelInput.addTextChangedListener(new PrintSettingsTextWatcher(this, 7));
        this.binding.customFooterSubtitleLabelInput.setText(AppPreferences.getStringOrDefault("printer_custom_footer_subtitle_label", "Thank you for ordering"));
        // Kind 0 saves, and kind 1 goes back without saving.
        this.binding.saveButton.setOnClickListener(new PrintSettingsClickListener(this, 0));
        this.binding.backButton.setOnClickListener(new PrintSettingsClickListener(this, 1));
        return this.binding.getRoot();
    }
}
