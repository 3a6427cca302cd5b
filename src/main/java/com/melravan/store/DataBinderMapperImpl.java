/*
 * Maps inflated layout root views to their generated binding objects for the two layouts
 * registered here. It also hands the data binding framework the base adapters mapper as a
 * dependency. A static table turns a layout resource id into a small case number. getDataBinder
 * checks the root view's tag against the tag expected for that case before it builds a binding. It
 * returns null for any layout the table does not hold.
 */
package com.melravan.store;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBinderMapper;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

import databinding.ActivitySplashScreenBindingImpl;
import databinding.FragmentPrinterSettingBindingImpl;

public class DataBinderMapperImpl extends DataBinderMapper {

    /**
     * Case numbers start at 1, so the 0 that SparseIntArray returns for a missing key means the
     * layout is not handled here.
     */
    public static final SparseIntArray LAYOUT_IDS;

    static {
        SparseIntArray sparseIntArray = new SparseIntArray(2);
        LAYOUT_IDS = sparseIntArray;
        sparseIntArray.put(R.layout.activity_splash_screen, 1);
        sparseIntArray.put(R.layout.fragment_print_setting, 2);
    }

    @Override
    public final List collectDependencies() {
        ArrayList arrayList = new ArrayList(1);
        arrayList.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return arrayList;
    }

    @Override
    public final ViewDataBinding getDataBinder(View view, int layoutId) {
        String str;
        // For example, an unregistered layout id gives 0, which skips both branches and falls
        // through to the null return.
        int i = LAYOUT_IDS.get(layoutId);
        if (i > 0) {
            Object tag = view.getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            if (i == 1) {
                if (!"layout/activity_splash_screen_0".equals(tag)) {
                    str = "The tag for activity_splash_screen is invalid. Received: " + tag;
                    throw new IllegalArgumentException(str);
                }
                Object[] bindings = new Object[3];
                // mapBindings fills the three slots from the view tree using the binding's id
                // table; the casts below expect the root ConstraintLayout in slot 0, the image in
                // slot 1 and the progress bar in slot 2.
                ViewDataBinding.mapBindings(view, bindings, ActivitySplashScreenBindingImpl.viewsWithIds, true);
                ProgressBar progressBar = (ProgressBar) bindings[2];
                ImageView imageView = (ImageView) bindings[1];
                ConstraintLayout constraintLayout = (ConstraintLayout) bindings[0];
                ActivitySplashScreenBindingImpl binding = new ActivitySplashScreenBindingImpl(view, constraintLayout);
                binding.dirtyFlags = -1L;
                binding.rootLayout.setTag(null);
                // Storing the binding under R.id.dataBinding on the root view lets later binding
                // lookups on the same view return this instance instead of creating another.
                view.setTag(R.id.dataBinding, binding);
                // Mark everything dirty before rebinding
                synchronized (binding) {
                    binding.dirtyFlags = 1L;
                }
                // Runs the bindings at once, so the returned binding already holds its initial
                // values.
                binding.executeBindings();
                return binding;
            }
            if (i == 2) {
                if (!"layout/fragment_printer_setting_0".equals(tag)) {
                    str = "The tag for fragment_printer_setting is invalid. Received: " + tag;
                    throw new IllegalArgumentException(str);
                }
                return new FragmentPrinterSettingBindingImpl(view);
            }
        }
        return null;
    }
}
