// Stand-in for androidx ColorUtils' private scratch array.
package colors;

public final class ColorBlend {
    public static final ThreadLocal<double[]> tempArray = new ThreadLocal<>();

    private ColorBlend() {
    }
}
