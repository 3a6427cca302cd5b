// Stand-in for androidx core's key-event compat holder; its isKeyTracked is AppHelper.isKeyTracked.
package keyevents;

import java.util.ArrayList;

public final class KeyEventCompat {
    public static final ArrayList<Object> trackers = new ArrayList<>();

    private KeyEventCompat() {
    }
}
