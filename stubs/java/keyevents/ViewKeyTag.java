// Stand-in for androidx core's per-view unhandled-key tag.
package keyevents;

import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;

import java.lang.ref.WeakReference;

public class ViewKeyTag {
    public Object primary;
    public SparseArray<WeakReference<View>> keyTargets;
    public WeakReference<KeyEvent> lastEvent;
}
