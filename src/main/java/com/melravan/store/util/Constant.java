package com.melravan.store.util;

import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;

public final class Constant {
    /** The store's own site: the host that the WebView trusts. */
    public static final String MAIN_DOMAIN = "https://shop.example/";

    /** The receipt printer picked on the print settings screen. */
    public static BluetoothConnection selectedDevice;

    private Constant() {
    }

    public static String normalizedMainDomain() {
        return MAIN_DOMAIN.endsWith("/") ? MAIN_DOMAIN : MAIN_DOMAIN + "/";
    }
}
