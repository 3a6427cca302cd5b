/*
 * Dispatches on kind to react when a view animation ends, and for kind 0 also when it starts. For
 * the page-load splash (kind 0), the start hides the progress bar and the end swaps the splash
 * image for the WebView. For CustomSwipeToRefresh (kind 1), the end either starts the spinner and
 * triggers a reload or resets the layout. Any other kind shrinks a RefreshLayout's circle away.
 */
package app.printer;

import android.view.View;
import android.view.animation.Animation;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melravan.store.ui.CustomSwipeToRefresh;
import com.melravan.store.ui.MainActivity;

import swiperefresh.CircleImageView;
import swiperefresh.CircleScaleAnimation;
import swiperefresh.RefreshLayout;

/**
 * kind picks the target type. 0 is the web client's splash fade, 1 is CustomSwipeToRefresh, and
 * any other value casts the target to RefreshLayout.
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
				UrlWebViewClient client = (UrlWebViewClient) target;
				((MainActivity) client.owner).splashImage.setVisibility(View.GONE);
				((MainActivity) client.owner).webView.setVisibility(View.VISIBLE);
				return;
			}
			case 1: {

				CustomSwipeToRefresh swipeLayout = (CustomSwipeToRefresh) target;

				// When the drag-in animation ends while refreshing, the spinner is made fully
				// opaque and started; otherwise the layout is reset.
				if (swipeLayout.refreshing) {
					swipeLayout.progress.setAlpha(255);
					swipeLayout.progress.start();
					if (swipeLayout.notifyRefresh && swipeLayout.listener != null) {

						SwipeRefreshLayout.OnRefreshListener refreshListener = swipeLayout.listener;

						MainActivity mainActivity = ((MainRefreshListener) refreshListener).activity;

						// Set before reloading so that UrlWebViewClient.onPageFinished skips the
						// splash fade for the reloaded page. With no WebView, the spinner is
						// stopped at once instead.
						mainActivity.reloadPending = true;

						if (mainActivity.webView != null) {
							mainActivity.webView.reload();
						} else {
							mainActivity.swipeRefresh.setRefreshing(false);
						}
					}
					// Records where the circle came to rest so that later offset changes start
					// from there.
					swipeLayout.currentTargetOffsetTop = swipeLayout.circleView.getTop();
				} else {
					swipeLayout.reset();
				}
				return;
			}
		}
		// Every kind other than 0 or 1 lands here. clearAnimation drops whatever runs on the
		// circle, so the 150 ms scale-down replaces it.
		RefreshLayout swipeLayout = (RefreshLayout) target;

		swipeLayout.scaleDownAnimation = new CircleScaleAnimation(swipeLayout, 1);
		swipeLayout.scaleDownAnimation.setDuration(150L);

		CircleImageView circleView = swipeLayout.circleView;
		circleView.listener = null;
		circleView.clearAnimation();
		swipeLayout.circleView.startAnimation(swipeLayout.scaleDownAnimation);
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
