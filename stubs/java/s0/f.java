// Stand-in for the swipe layout's hidden scale animation of its circle view (kind 1 scales down).
package s0;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class f extends Animation {
    public final l_2 layout;
    public final int kind;

    public f(l_2 layout, int kind) {
        this.layout = layout;
        this.kind = kind;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float scale = kind == 1 ? 1f - interpolatedTime : interpolatedTime;
        layout.H.setScaleX(scale);
        layout.H.setScaleY(scale);
    }
}
