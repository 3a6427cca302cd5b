package app.printer;

import android.view.View;
import android.widget.CompoundButton;

import com.google.android.material.chip.Chip;

/**
 * kind 0 drives the print settings switch. Any other kind forwards to the chip's own listener.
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
		switch (kind) {
			case 0: {
				PrintSettingsFragment activity = (PrintSettingsFragment) target;
				activity.thermalPrinterEnabled = enabled;
				// The store charge label is shown only while the thermal printer switch is on.
				if (enabled) {
					activity.binding.storeChargeLabel.setVisibility(View.VISIBLE);
				} else {
					activity.binding.storeChargeLabel.setVisibility(View.GONE);
				}
				return;
			}
		}
		Chip chip = (Chip) target;

		CompoundButton.OnCheckedChangeListener listener =
				chip.w;

		// The change is forwarded only when a listener is set.
		if (listener != null) {
			listener.onCheckedChanged(
					property,
					enabled
			);
		}
	}
}
