package app.printer;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melravan.store.ui.MainActivity;

/**
 * Pull to refresh on the store page. reloadPending is set before the reload so that onPageFinished
 * skips the splash fade; without a WebView no page will finish, so the spinner is stopped here.
 */
public final class MainRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
	public final MainActivity activity;
	public MainRefreshListener(MainActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onRefresh() {
		activity.reloadPending = true;
		if (activity.webView != null) {
			activity.webView.reload();
		} else {
			activity.swipeRefresh.setRefreshing(false);
		}
	}
}
