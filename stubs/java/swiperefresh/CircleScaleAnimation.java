// Stand-in for the swipe layout's hidden scale animation of its circle view (kind 1 scales down).
package swiperefresh;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class CircleScaleAnimation extends Animation {
    public final RefreshLayout layout;
    public final int kind;

    public CircleScaleAnimation(RefreshLayout layout, int kind) {
        this.layout = layout;
        this.kind = kind;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float scale = kind == 1 ? 1f - interpolatedTime : interpolatedTime;
        layout.circleView.setScaleX(scale);
        layout.circleView.setScaleY(scale);
    }
}
