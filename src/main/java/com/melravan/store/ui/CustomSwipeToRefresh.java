/*
 * A RefreshLayout that adds no behaviour; the one-argument constructor passes null attributes to
 * the two-argument one.
 */
package com.melravan.store.ui;

import android.content.Context;
import android.util.AttributeSet;

import swiperefresh.RefreshLayout;

/** The swipe-to-refresh layout around the store WebView. */
public class CustomSwipeToRefresh extends RefreshLayout {
    public CustomSwipeToRefresh(Context context) {
        this(context, null);
    }

    public CustomSwipeToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
