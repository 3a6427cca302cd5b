// Stand-in for the data-binding runtime's holder of the app's mapper.
package androidx.databinding;

public final class b_2 {
    public static final DataBinderMapper a = new com.melravan.store.DataBinderMapperImpl();

    private b_2() {
    }
}
