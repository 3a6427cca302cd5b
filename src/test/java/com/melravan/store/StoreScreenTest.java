/*
 * Checks how MainActivity routes pages in its WebView: which deep links and URL extras it loads,
 * how the URL client keeps, hands off or blocks links, how popup windows load through the parent,
 * how pull-to-refresh and the splash interact, and how back navigation leaves printer settings
 * before finishing. Each test starts its own activity and reads results from the shadow WebView
 * and shadow activity.
 */
package com.melravan.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import app.printer.PrintSettingsFragment;
import app.printer.UrlWebViewClient;
import app.printer.WebDashboardChromeClient;

import com.melravan.store.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import prefs.AppPreferences;

public class StoreScreenTest extends StoreTestBase {
    /**
     * A null deep link starts the activity as a plain launch.
     */
    private static MainActivity start(Uri deepLink) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setData(deepLink);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static String loaded(MainActivity activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    @Test
    public void deepLinksOpenOnlyTrustedPagesAndTheSplashFadesOnTheFirstPage() {
        // Only an https link on the store's host loads; a foreign host or plain http falls back to
        // the store home.
        assertEquals("https://shop.example/public/store-owner/dashboard",
                loaded(start(Uri.parse("https://shop.example/public/store-owner/dashboard"))));
        assertEquals("https://shop.example/", loaded(start(Uri.parse("https://evil.example/phish"))));
        assertEquals("https://shop.example/", loaded(start(Uri.parse("http://shop.example/plain-http"))));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // A URL extra delivered to the running activity is held to the same rule.
        controller.newIntent(new Intent().putExtra("URL", "https://shop.example/public/store-owner/order/9"));
        assertEquals("https://shop.example/public/store-owner/order/9", loaded(activity));
        controller.newIntent(new Intent().putExtra("URL", "https://evil.example/"));
        assertEquals("https://shop.example/", loaded(activity));

        // Finishing the first page starts the splash animation.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, "https://shop.example/");
        assertNotNull(activity.splashImage.getAnimation());
    }

    @Test
    public void urlPolicyKeepsStorePagesOpensListedHostsAndBlocksTheRest() {
        MainActivity activity = start(null);
        new AppPreferences(activity);
        // Hand-off entries can be a full URL prefix or a bare host.
        AppPreferences.putString("intentDomains", "[\"https://pay.example/checkout\", \"maps.example\"]");
        UrlWebViewClient client = (UrlWebViewClient) shadowOf(activity.webView).getWebViewClient();

        // False means the WebView loads the URL itself, which holds for subdomains of the store
        // host too.
        assertFalse(client.routeUrl("https://shop.example/public/store-owner/items"));
        assertFalse(client.routeUrl("https://branch.shop.example/x"));
        // An empty URL or an unlisted host is blocked without starting any activity.
        assertTrue(client.routeUrl(""));
        assertTrue(client.routeUrl("https://othershop.example/"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A URL under a listed prefix is handed to another app with the URL as its data.
        assertTrue(client.routeUrl("https://pay.example/checkout?id=1"));
        assertEquals(Uri.parse("https://pay.example/checkout?id=1"), shadowOf(activity).getNextStartedActivity().getData());
        // This http URL on the bare listed host is blocked, with no activity started.
        assertTrue(client.routeUrl("http://maps.example/"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // tel: links are handed off as they are.
        assertTrue(client.routeUrl("tel:+15550100"));
        assertEquals("tel:+15550100", shadowOf(activity).getNextStartedActivity().getDataString());

        // A popup window never loads by itself: its pages go through the parent.
        WebDashboardChromeClient chrome = (WebDashboardChromeClient) shadowOf(activity.webView).getWebChromeClient();
        // onCreateWindow hands the new WebView back through the transport in this message, which
        // needs a target handler to be sent.
        Message message = Message.obtain();
        WebView.WebViewTransport transport = activity.webView.new WebViewTransport();
        message.obj = transport;
        message.setTarget(new android.os.Handler(Looper.getMainLooper()));
        assertTrue(chrome.onCreateWindow(activity.webView, false, true, message));
        WebViewClient popupClient = shadowOf(transport.getWebView()).getWebViewClient();
        // Popup navigation is always consumed; a store URL loads in the parent, a foreign one
        // loads nowhere, so the parent's last URL stays the store popup.
        assertTrue(popupClient.shouldOverrideUrlLoading(transport.getWebView(), "https://shop.example/popup"));
        assertEquals("https://shop.example/popup", loaded(activity));
        assertTrue(popupClient.shouldOverrideUrlLoading(transport.getWebView(), "https://evil.example/popup"));
        assertEquals("https://shop.example/popup", loaded(activity));
    }

    @Test
    public void pullToRefreshReloadsWithoutTheSplashAndStopsWhenThePageFinishes() {
        MainActivity activity = start(null);
        activity.swipeRefresh.setRefreshing(true);
        // A refresh reloads the page once and marks a reload as pending.
        activity.swipeRefresh.listener.onRefresh();
        assertTrue(activity.reloadPending);
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());

        // The finished page ends the refresh spinner, and because a reload was pending the splash
        // does not animate.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, "https://shop.example/");
        assertFalse(activity.swipeRefresh.isRefreshing());
        assertNull(activity.splashImage.getAnimation());
    }

    @Test
    public void printerSettingsOpenOverThePageAndBackClosesThemThenFinishes() {
        MainActivity activity = start(null);
        activity.getWebAppInterface().openPrinterSettings();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof PrintSettingsFragment);
        assertEquals(View.VISIBLE, MainActivity.fragmentContainer.getVisibility());
        assertEquals(View.GONE, activity.webView.getVisibility());

        // The first back closes settings and reloads the page instead of finishing; only the
        // second back finishes the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, MainActivity.fragmentContainer.getVisibility());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
