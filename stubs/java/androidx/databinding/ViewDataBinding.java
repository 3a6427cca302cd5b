// Stand-in for the data-binding runtime's base binding: getRoot() is the root view,
// executeBindings() executes the bindings, mapBindings(...) collects the layout's bound views into
// an array.
package androidx.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

public abstract class ViewDataBinding {
    private final View root;

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }

    public abstract void executeBindings();

    /**
     * Puts the tagged root at index 0 (when isRoot) and every view whose id viewsWithIds maps at
     * that index.
     */
    public static void mapBindings(View view, Object[] bindings, SparseIntArray viewsWithIds, boolean isRoot) {
        Object tag = view.getTag();
        if (isRoot && tag instanceof String && ((String) tag).startsWith("layout/")) {
            bindings[0] = view;
        } else if (view.getId() != View.NO_ID && viewsWithIds != null) {
            int index = viewsWithIds.get(view.getId(), -1);
            if (index >= 0 && bindings[index] == null) {
                bindings[index] = view;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mapBindings(group.getChildAt(i), bindings, viewsWithIds, false);
            }
        }
    }
}
