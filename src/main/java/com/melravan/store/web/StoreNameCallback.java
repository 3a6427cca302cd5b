package com.melravan.store.web;

import android.webkit.ValueCallback;

import prefs.AppPreferences;

/** Saves the value returned from JavaScript as the store name. */
public final class StoreNameCallback implements ValueCallback<String> {
    @Override
    public final void onReceiveValue(String value) {
        // A JavaScript string result arrives JSON-quoted and is stored with its quotes.
        AppPreferences.putString("storeName", value);
    }
}
