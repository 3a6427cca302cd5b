// Stand-in for the swipe layout's obfuscated refresh-listener type: the real androidx listener.
package s0;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public interface j_2 extends SwipeRefreshLayout.OnRefreshListener {
}
