package databinding;

import android.view.View;

/** fragment_print_setting has no binding expressions: nothing to execute. */
public class FragmentPrinterSettingBindingImpl extends PrintSettingsBinding {
    public FragmentPrinterSettingBindingImpl(View root) {
        super(root);
    }

    @Override
    public void executeBindings() {
    }
}
