// Stand-in for the swipe layout's hidden circle view; listener is the listener of its current
// animation.
package swiperefresh;

import android.content.Context;
import android.view.animation.Animation;
import android.widget.ImageView;

public class CircleImageView extends ImageView {
    public Animation.AnimationListener listener;

    public CircleImageView(Context context) {
        super(context);
    }
}
