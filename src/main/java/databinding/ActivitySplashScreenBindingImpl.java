/*
 * Data binding for the splash layout, which has no variables. executeBindings only clears
 * dirtyFlags under the instance lock, and viewsWithIds maps the image and progress bar ids to
 * indexes 1 and 2 once, at class load.
 */
package databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.melravan.store.R;

/** Binding of activity_splash_screen: the root, its image (1) and its progress bar (2). */
public class ActivitySplashScreenBindingImpl extends ViewDataBinding {
    public static final SparseIntArray viewsWithIds = new SparseIntArray();

    static {
        viewsWithIds.put(R.id.splash_image, 1);
        viewsWithIds.put(R.id.splash_progress, 2);
    }

    public final ConstraintLayout rootLayout;
    /**
     * Reset to 0 on each executeBindings; nothing here sets any bit.
     */
    public long dirtyFlags;

    public ActivitySplashScreenBindingImpl(View root, ConstraintLayout rootLayout) {
        super(root);
        this.rootLayout = rootLayout;
    }

    @Override
    public void executeBindings() {
        synchronized (this) {
            dirtyFlags = 0L;
        }
    }
}
