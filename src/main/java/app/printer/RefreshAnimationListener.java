package app.printer;

import android.view.View;
import android.view.animation.Animation;

import com.melravan.store.ui.CustomSwipeToRefresh;
import com.melravan.store.ui.MainActivity;

/**
 * kind picks the target type. 0 is the web client's splash fade, 1 is CustomSwipeToRefresh, and
 * any other value casts the target to s0.l_2.
 */
public final class RefreshAnimationListener implements Animation.AnimationListener {
	public final int kind;
	public final Object target;
	public RefreshAnimationListener(
			int kind,
			Object target
	) {
		this.kind = kind;
		this.target = target;
	}
	@Override
	public void onAnimationEnd(
			Animation property
	) {
		switch (kind) {
			case 0: {
				UrlWebViewClient activity = (UrlWebViewClient) target;
				((MainActivity) activity.owner).splashImage.setVisibility(View.GONE);
				((MainActivity) activity.owner).webView.setVisibility(View.VISIBLE);
				return;
			}
			case 1: {

				s0.l_2 pageChangeListener = (CustomSwipeToRefresh) target;

				if (pageChangeListener.q) {
					pageChangeListener.N.setAlpha(255);
					pageChangeListener.N.start();
					if (pageChangeListener.S && pageChangeListener.p != null) {

						s0.j_2 scrollControlListener = pageChangeListener.p;

						MainActivity mainActivity = ((MainRefreshListener) scrollControlListener).activity;

						// reloadPending is set before the reload so that onPageFinished skips the
						// splash fade.
						mainActivity.reloadPending = true;

						if (mainActivity.webView != null) {
							mainActivity.webView.reload();
						} else {
							// Without a WebView no page will finish, so the spinner is stopped
							// here.
							mainActivity.swipeRefresh.setRefreshing(false);
						}
					}
					pageChangeListener.B = pageChangeListener.H.getTop();
				} else {
					pageChangeListener.l();
				}
				return;
			}
		}
		s0.l_2 pageChangeListener = (s0.l_2) target;

		pageChangeListener.P = new s0.f(pageChangeListener, 1);
		pageChangeListener.P.setDuration(150L);

		s0.a_2 circleView = pageChangeListener.H;
		circleView.o = null;
		circleView.clearAnimation();
		pageChangeListener.H.startAnimation(pageChangeListener.P);
	}
	@Override
	public void onAnimationRepeat(
			Animation property
	) {}
	@Override
	public void onAnimationStart(
			Animation property
	) {
		switch (kind) {
			case 0: {
				UrlWebViewClient activity = (UrlWebViewClient) target;
				((MainActivity) activity.owner).progressBar.setVisibility(View.GONE);
				return;
			}
		}
	}
}
