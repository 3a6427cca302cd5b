package com.melravan.store;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.melravan.store.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import prefs.AppPreferences;

/**
 * Starts the app in its host here, Robolectric (README): writes the api_domain setting when one is
 * given, opens MainActivity with the optional deep link "url", and prints the page that the WebView
 * opened and the views that the screen shows. Not a test: its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreLauncher {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StoreLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() {
        String apiDomain = System.getProperty("api_domain", "");
        String url = System.getProperty("url", "");
        if (!apiDomain.isEmpty()) {
            new AppPreferences(RuntimeEnvironment.getApplication());
            AppPreferences.putString("api_domain", apiDomain);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (!url.isEmpty()) {
            intent.setData(Uri.parse(url));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("WebView page: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Screen:");
        print(activity.findViewById(R.id.topRoot), "  ");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        System.out.println(indent + view.getClass().getSimpleName() + id);
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
