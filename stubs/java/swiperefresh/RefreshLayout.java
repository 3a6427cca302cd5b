// Stand-in for the hidden internals of androidx SwipeRefreshLayout that RefreshAnimationListener
// reads: refreshing, the progress drawable, notifyRefresh, the refresh listener, the target offset, the
// circle view, the scale-down animation and reset(). refreshing and listener follow the real
// widget's public setters.
package swiperefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class RefreshLayout extends SwipeRefreshLayout {
    public boolean refreshing;
    public CircularProgressDrawable progress;
    public boolean notifyRefresh;
    public OnRefreshListener listener;
    public int currentTargetOffsetTop;
    public CircleImageView circleView;
    public Animation scaleDownAnimation;

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        progress = new CircularProgressDrawable(context);
        circleView = new CircleImageView(context);
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener listener) {
        super.setOnRefreshListener(listener);
        this.listener = listener;
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        super.setRefreshing(refreshing);
        this.refreshing = refreshing;
    }

    public void reset() {
        setRefreshing(false);
    }
}
