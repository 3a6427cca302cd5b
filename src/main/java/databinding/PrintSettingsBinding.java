/*
 * Holds the views of the print settings screen as final fields, each assigned exactly once, in the
 * constructor, from the given root. A subclass only has to pass the inflated root and supply
 * executeBindings.
 */
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.ViewDataBinding;

import com.melravan.store.R;

/** Binding of fragment_print_setting: its views, found by id. */
public abstract class PrintSettingsBinding extends ViewDataBinding {
    public final SwitchCompat enableThermalPrinterSwitch;
    public final LinearLayout printerSettingsLayout;
    public final Spinner connectionMethodSpinner;
    public final LinearLayout connectionSettingsLayout;
    public final LinearLayout networkSettingsLayout;
    /**
     * Plain EditTexts, so their text arrives as typed; any parsing into an address or a port
     * number is left to the code that reads them.
     */
    public final EditText ipAddressInput;
    public final EditText portInput;
    public final Spinner printingSizeSpinner;
    /**
     * Eight independent check boxes; nothing here ties them to stored values or gives them a
     * starting state.
     */
    public final CheckBox showStoreNameCheck;
    public final CheckBox showStoreAddressCheck;
    public final CheckBox showOrderIdCheck;
    public final CheckBox showOrderDatetimeCheck;
    public final CheckBox showCustomerNameCheck;
    public final CheckBox showCustomerPhoneCheck;
    public final CheckBox showDeliveryTypeCheck;
    public final CheckBox showDeliveryAddressCheck;
    /**
     * From here to customFooterSubtitleLabelInput there are fifteen free-text EditTexts;
     * storeChargeLabel is the one TextView among them.
     */
    public final EditText orderIdLabelInput;
    public final EditText orderDatetimeLabelInput;
    public final EditText customerDetailsLabelInput;
    public final EditText deliveryOrderLabelInput;
    public final EditText selfpickupOrderLabelInput;
    public final EditText qtyLabelInput;
    public final EditText itemLabelInput;
    public final EditText priceLabelInput;
    public final EditText totalLabelInput;
    public final TextView storeChargeLabel;
    public final EditText storeChargeLabelInput;
    public final EditText deliveryChargesLabelInput;
    public final EditText taxLabelInput;
    public final EditText couponLabelInput;
    public final EditText customFooterTitleLabelInput;
    public final EditText customFooterSubtitleLabelInput;
    /**
     * No click listeners are attached in this class.
     */
    public final Button saveButton;
    public final Button backButton;

    /**
     * Protected, so only subclasses and code in this package can construct it. root has to be the
     * inflated fragment_print_setting view, because every id is looked up beneath it.
     */
    protected PrintSettingsBinding(View root) {
        super(root);
        // findViewById searches root and its descendants. Its generic result is cast to the
        // field's type on assignment, so an id bound to another view class throws
        // ClassCastException here, while an id absent from the layout leaves the field null.
        enableThermalPrinterSwitch = root.findViewById(R.id.enableThermalPrinterSwitch);
        printerSettingsLayout = root.findViewById(R.id.printerSettingsLayout);
        connectionMethodSpinner = root.findViewById(R.id.connectionMethodSpinner);
        connectionSettingsLayout = root.findViewById(R.id.connectionSettingsLayout);
        networkSettingsLayout = root.findViewById(R.id.networkSettingsLayout);
        ipAddressInput = root.findViewById(R.id.ipAddressInput);
        portInput = root.findViewById(R.id.portInput);
        printingSizeSpinner = root.findViewById(R.id.printingSizeSpinner);
        showStoreNameCheck = root.findViewById(R.id.showStoreNameCheck);
        showStoreAddressCheck = root.findViewById(R.id.showStoreAddressCheck);
        showOrderIdCheck = root.findViewById(R.id.showOrderIdCheck);
        showOrderDatetimeCheck = root.findViewById(R.id.showOrderDatetimeCheck);
        showCustomerNameCheck = root.findViewById(R.id.showCustomerNameCheck);
        showCustomerPhoneCheck = root.findViewById(R.id.showCustomerPhoneCheck);
        showDeliveryTypeCheck = root.findViewById(R.id.showDeliveryTypeCheck);
        showDeliveryAddressCheck = root.findViewById(R.id.showDeliveryAddressCheck);
        orderIdLabelInput = root.findViewById(R.id.orderIdLabelInput);
        orderDatetimeLabelInput = root.findViewById(R.id.orderDatetimeLabelInput);
        customerDetailsLabelInput = root.findViewById(R.id.customerDetailsLabelInput);
        deliveryOrderLabelInput = root.findViewById(R.id.deliveryOrderLabelInput);
        selfpickupOrderLabelInput = root.findViewById(R.id.selfpickupOrderLabelInput);
        qtyLabelInput = root.findViewById(R.id.qtyLabelInput);
        itemLabelInput = root.findViewById(R.id.itemLabelInput);
        priceLabelInput = root.findViewById(R.id.priceLabelInput);
        totalLabelInput = root.findViewById(R.id.totalLabelInput);
        storeChargeLabel = root.findViewById(R.id.storeChargeLabel);
        storeChargeLabelInput = root.findViewById(R.id.storeChargeLabelInput);
        deliveryChargesLabelInput = root.findViewById(R.id.deliveryChargesLabelInput);
        taxLabelInput = root.findViewById(R.id.taxLabelInput);
        couponLabelInput = root.findViewById(R.id.couponLabelInput);
        customFooterTitleLabelInput = root.findViewById(R.id.customFooterTitleLabelInput);
        customFooterSubtitleLabelInput = root.findViewById(R.id.customFooterSubtitleLabelInput);
        saveButton = root.findViewById(R.id.saveButton);
        backButton = root.findViewById(R.id.backButton);
    }
}
