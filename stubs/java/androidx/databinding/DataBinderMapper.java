// Stand-in for the data-binding runtime's mapper (the served runtime names these members otherwise):
// getDataBinder(view, layoutId) binds a view inflated from that layout, collectDependencies() lists the
// mappers of library modules.
package androidx.databinding;

import android.view.View;

import java.util.List;

public abstract class DataBinderMapper {
    public abstract List collectDependencies();

    public abstract ViewDataBinding getDataBinder(View view, int layoutId);
}
