/*
 * Forwards a view click to a static WebAppInterface handler, passing the interface and string
 * captured at construction along with the clicked view; the action value selects the handler.
 */
package com.melravan.store.web;

import android.view.View;

public final class WebAppClickListener implements View.OnClickListener {
    public final int action;
    public final WebAppInterface webApp;
    public final String value;
    public WebAppClickListener(WebAppInterface webApp, String value, int action) {
        this.action = action;
        this.webApp = webApp;
        this.value = value;
    }
    @Override
    public final void onClick(View v) {
        // Only action 0 reaches onPrimaryClick; every other value, negative ones included, falls
        // to onSecondaryClick.
        switch (action) {
            case 0:
                WebAppInterface.onPrimaryClick(webApp, value, v);
                return;
            default:
                WebAppInterface.onSecondaryClick(webApp, value, v);
                return;
        }
    }
}
