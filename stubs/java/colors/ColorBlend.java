// Stand-in for androidx ColorUtils' private scratch array; the blending hands on to ColorUtils.
package colors;

import androidx.core.graphics.ColorUtils;

public final class ColorBlend {
    public static final ThreadLocal<double[]> tempArray = new ThreadLocal<>();

    private ColorBlend() {
    }

    public static int composite(int foreground, int background) {
        return ColorUtils.compositeColors(foreground, background);
    }

    public static int withAlpha(int color, int alpha) {
        return ColorUtils.setAlphaComponent(color, alpha);
    }
}
