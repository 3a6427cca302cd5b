// Stand-in for the data-binding base adapters' mapper: that library binds no layouts of this app.
package androidx.databinding.library.baseAdapters;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.ViewDataBinding;

import java.util.Collections;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public List collectDependencies() {
        return Collections.emptyList();
    }

    @Override
    public ViewDataBinding getDataBinder(View view, int layoutId) {
        return null;
    }
}
