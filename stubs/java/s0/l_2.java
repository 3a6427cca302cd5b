// Stand-in for the hidden internals of androidx SwipeRefreshLayout that RefreshAnimationListener
// reads: q refreshing, N progress drawable, S notify, p listener, B target offset, H circle view,
// P scale-down animation, l() reset. q and p follow the real widget's public setters.
package s0;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class l_2 extends SwipeRefreshLayout {
    public boolean q;
    public CircularProgressDrawable N;
    public boolean S;
    public j_2 p;
    public int B;
    public a_2 H;
    public Animation P;

    public l_2(Context context, AttributeSet attrs) {
        super(context, attrs);
        N = new CircularProgressDrawable(context);
        H = new a_2(context);
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener listener) {
        super.setOnRefreshListener(listener);
        p = listener instanceof j_2 ? (j_2) listener : null;
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        super.setRefreshing(refreshing);
        q = refreshing;
    }

    public void l() {
        setRefreshing(false);
    }
}
