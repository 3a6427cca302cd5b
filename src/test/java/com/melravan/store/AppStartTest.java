/*
 * Starts MainActivity under Robolectric and checks that its WebView is visible, has loaded the
 * shop site's login page, and exposes a JavaScript interface named "Android".
 */
package com.melravan.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.melravan.store.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends StoreTestBase {
    @Test
    public void startShowsTheWebViewOnTheLoginPage() {
        // setup() drives the activity through create, start and resume, so any load issued during
        // startup is already recorded by the shadow.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals("https://shop.example/public/auth/login", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("Android"));
    }
}
