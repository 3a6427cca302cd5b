// Stand-in for Kotlin's reflective Throwable.addSuppressed handle.
package reflection;

import java.lang.reflect.Method;

public final class SuppressedAccessor {
    public static final Method addSuppressedMethod = find();

    private SuppressedAccessor() {
    }

    private static Method find() {
        try {
            return Throwable.class.getMethod("addSuppressed", Throwable.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
