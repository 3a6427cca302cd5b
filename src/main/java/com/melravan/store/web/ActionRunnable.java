package com.melravan.store.web;

/**
 * Runs one WebAppInterface task chosen by action: 0 reloads home after login, 1 registers push
 * after auth, 2 and 3 retry the registration, and any other value refreshes the token and retries.
 */
public final class ActionRunnable implements Runnable {
    public final int action;
    public final WebAppInterface webApp;
    public ActionRunnable(WebAppInterface webApp, int action) {
        this.action = action;
        this.webApp = webApp;
    }
    @Override
    public final void run() {
        switch (action) {
            case 0:
                WebAppInterface.reloadHomeAfterLogin(webApp);
                return;
            case 1:
                WebAppInterface.registerPushAfterAuth(webApp);
                return;
            case 2:
                WebAppInterface.retryPushRegistrationAfter1s(webApp);
                return;
            case 3:
                WebAppInterface.retryPushRegistrationAfter3500ms(webApp);
                return;
            default:
                WebAppInterface.refreshTokenAndRetryAfter8s(webApp);
                return;
        }
    }
}
