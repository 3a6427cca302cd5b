// Stand-in for a newer Material's theme-attribute look-up that fails when the theme lacks the
// attribute; the look-up itself hands on to Material's MaterialAttributes.resolve.
package util;

import android.content.Context;
import android.util.TypedValue;

import com.google.android.material.resources.MaterialAttributes;

public final class ResourceUtils {
    private ResourceUtils() {
    }

    public static TypedValue resolveOrThrow(int attr, Context context, String componentName) {
        TypedValue value = MaterialAttributes.resolve(context, attr);
        if (value == null) {
            throw new IllegalArgumentException(componentName + " requires a value for the "
                    + context.getResources().getResourceName(attr) + " attribute to be set in your app theme.");
        }
        return value;
    }
}
