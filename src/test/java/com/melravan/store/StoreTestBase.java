package com.melravan.store;

import app.alert.OrderAlerts;
import com.google.firebase.FirebaseApp;
import com.melravan.store.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import prefs.AppPreferences;
import socket.SocketManager;

/** Each test starts as a new process would: no preferences opened, no Firebase, no alert. */
@RunWith(RobolectricTestRunner.class)
public abstract class StoreTestBase {
    @Before
    public void resetProcessState() {
        AppPreferences.preferences = null;
        MainActivity.apiClient = null;
        MainActivity.firebaseApp = null;
        MainActivity.activeDialog = null;
        MainActivity.orderAlertPlaying = false;
        FirebaseApp.clearInstancesForTest();
        OrderAlerts.player = null;
        OrderAlerts.orderId = "";
    }

    @After
    public void closeConnections() {
        SocketManager.disconnect();
    }
}
