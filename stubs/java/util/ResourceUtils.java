// Stand-in for Material's theme-attribute look-up and Kotlin's whitespace test.
package util;

import android.content.Context;
import android.util.TypedValue;

public final class ResourceUtils {
    private ResourceUtils() {
    }

    /** The theme's value of attr, or null when the theme doesn't set it. */
    public static TypedValue resolve(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value : null;
    }

    public static TypedValue resolveOrThrow(int attr, Context context, String componentName) {
        TypedValue value = resolve(context, attr);
        if (value == null) {
            throw new IllegalArgumentException(componentName + " requires a value for the "
                    + context.getResources().getResourceName(attr) + " attribute to be set in your app theme.");
        }
        return value;
    }

    public static boolean isWhitespace(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }
}
