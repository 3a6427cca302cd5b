// Stand-in for androidx core's component that hands a key event to its window.
package keyevents;

import android.view.KeyEvent;

public interface WindowCallbackCompat {
    boolean superDispatchKeyEvent(KeyEvent event);
}
