// Stand-in for the swipe layout's hidden circle view; o is the listener of its current animation.
package s0;

import android.content.Context;
import android.view.animation.Animation;
import android.widget.ImageView;

public class a_2 extends ImageView {
    public Animation.AnimationListener o;

    public a_2(Context context) {
        super(context);
    }
}
