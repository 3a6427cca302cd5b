package web;

import android.webkit.WebView;

/**
 * Posted task; kind 1 hands one saved print setting to the page, which keeps it in its
 * localStorage. Key and value come already escaped for a JavaScript string.
 */
public final class LocalStorageTask implements Runnable {
    public final WebView webView;
    public final String key;
    public final String value;
    public final int kind;

    public LocalStorageTask(WebView webView, String key, String value, int kind) {
        this.webView = webView;
        this.key = key;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            webView.evaluateJavascript("window.localStorage.setItem('" + key + "','" + value + "');", null);
        }
    }
}
