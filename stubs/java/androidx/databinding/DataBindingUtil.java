// Stand-in for the data-binding runtime's holder of the app's mapper.
package androidx.databinding;

public final class DataBindingUtil {
    public static final DataBinderMapper mapper = new com.melravan.store.DataBinderMapperImpl();

    private DataBindingUtil() {
    }
}
