// Stand-in for Kotlin's Android SDK version check.
package platform;

import android.os.Build;

public final class SdkVersionHolder {
    public static final Integer sdkVersion = Build.VERSION.SDK_INT;

    private SdkVersionHolder() {
    }
}
