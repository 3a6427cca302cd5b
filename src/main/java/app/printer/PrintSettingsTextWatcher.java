/*
 * Copies the text of one label input into the matching String field of PrintSettingsFragment after
 * each edit, with kind selecting the field. Only afterTextChanged does anything. The field always
 * receives a fresh String from toString, so clearing an input stores "" rather than null, and the
 * save handler then writes that empty label.
 */
package app.printer;

import android.text.Editable;
import android.text.TextWatcher;

public final class PrintSettingsTextWatcher implements TextWatcher {
    /**
     * Kinds 0 to 13 map to fields one to one. Any other value, including the 14 the fragment uses,
     * falls into default and sets itemLabel.
     */
    public final int kind;
    public final PrintSettingsFragment fragment;

    public PrintSettingsTextWatcher(PrintSettingsFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence text, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        switch (this.kind) {
            case 0:
                // toString takes a snapshot, because the Editable keeps changing as the user
                // types.
                String priceLabel = editable.toString();
                this.fragment.priceLabel = priceLabel;
                return;
            case 1:
                String totalLabel = editable.toString();
                this.fragment.totalLabel = totalLabel;
                return;
            case 2:
                String storeChargeLabel = editable.toString();
                this.fragment.storeChargeLabel = storeChargeLabel;
                return;
            case 3:
                String deliveryChargesLabel = editable.toString();
                this.fragment.deliveryChargesLabel = deliveryChargesLabel;
                return;
            case 4:
                String taxLabel = editable.toString();
                this.fragment.taxLabel = taxLabel;
                return;
            case 5:
                String couponLabel = editable.toString();
                this.fragment.couponLabel = couponLabel;
                return;
            case 6:
                String customFooterTitleLabel = editable.toString();
                this.fragment.customFooterTitleLabel = customFooterTitleLabel;
                return;
            case 7:
                String customFooterSubtitleLabel = editable.toString();
                this.fragment.customFooterSubtitleLabel = customFooterSubtitleLabel;
                return;
            case 8:
                String orderIdLabel = editable.toString();
                this.fragment.orderIdLabel = orderIdLabel;
                return;
            case 9:
                String orderDatetimeLabel = editable.toString();
                this.fragment.orderDatetimeLabel = orderDatetimeLabel;
                return;
            case 10:
                String customerDetailsLabel = editable.toString();
                this.fragment.customerDetailsLabel = customerDetailsLabel;
                return;
            case 11:
                String deliveryOrderLabel = editable.toString();
                this.fragment.deliveryOrderLabel = deliveryOrderLabel;
                return;
            case 12:
                String selfpickupOrderLabel = editable.toString();
                this.fragment.selfpickupOrderLabel = selfpickupOrderLabel;
                return;
            case 13:
                String qtyLabel = editable.toString();
                this.fragment.qtyLabel = qtyLabel;
                return;
            default:
                String itemLabel = editable.toString();
                this.fragment.itemLabel = itemLabel;
                return;
        }
    }
}
