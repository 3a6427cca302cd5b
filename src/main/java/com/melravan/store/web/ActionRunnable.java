package com.melravan.store.web;

/**
 * Runs one WebAppInterface task chosen by action. Values 0 to 3 pick the first four tasks, and any
 * other value runs the fifth.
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
                WebAppInterface.runFirstTask(webApp);
                return;
            case 1:
                WebAppInterface.runSecondTask(webApp);
                return;
            case 2:
                WebAppInterface.runThirdTask(webApp);
                return;
            case 3:
                WebAppInterface.runFourthTask(webApp);
                return;
            default:
                WebAppInterface.runFifthTask(webApp);
                return;
        }
    }
}
