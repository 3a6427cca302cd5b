/*
 * Mirrors the print settings switch into PrintSettingsFragment: kind 0 stores the checked state in
 * thermalPrinterEnabled and shows the store charge label only while the switch is on.
 */
package app.printer;

import android.view.View;
import android.widget.CompoundButton;

/**
 * kind 0 drives the print settings switch; no other kind is in use.
 */
public final class ToggleCheckListener implements CompoundButton.OnCheckedChangeListener {
	public final int kind;
	public final Object target;
	public ToggleCheckListener(
			int kind,
			Object target
	) {
		this.kind = kind;
		this.target = target;
	}
	@Override
	public void onCheckedChanged(
			CompoundButton property,
			boolean enabled
	) {
		// Kinds other than 0 fall through and change nothing.
		switch (kind) {
			case 0: {
				PrintSettingsFragment activity = (PrintSettingsFragment) target;
				activity.thermalPrinterEnabled = enabled;
				if (enabled) {
					activity.binding.storeChargeLabel.setVisibility(View.VISIBLE);
				} else {
					activity.binding.storeChargeLabel.setVisibility(View.GONE);
				}
				return;
			}
		}
	}
}
