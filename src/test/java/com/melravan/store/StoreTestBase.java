/*
 * Base for the store tests: runs them under Robolectric, clears before each test the static state
 * the app keeps between activities, registers the app's alert tones with the shadow MediaPlayer,
 * and disconnects the socket after each test. Subclass @Before methods run after this one, so they
 * see the reset state.
 */
package com.melravan.store;

import android.net.Uri;

import app.alert.OrderAlerts;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.melravan.store.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;

import prefs.AppPreferences;
import socket.SocketManager;

/** Each test starts as a new process would: no preferences opened, no Firebase, no alert. */
@RunWith(RobolectricTestRunner.class)
public abstract class StoreTestBase {
    /**
     * These statics would otherwise carry preferences, clients, dialogs and alert playback from
     * one test into the next.
     */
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
        // Robolectric's MediaPlayer plays what it was told about: the app's eleven tones.
        int[] tones = {R.raw.alert_01, R.raw.alert_02, R.raw.alert_03, R.raw.alert_04, R.raw.alert_05, R.raw.alert_06,
                R.raw.alert_07, R.raw.tone_01, R.raw.tone_02, R.raw.tone_03, R.raw.tone_04};
        for (int tone : tones) {
            // Each tone gets a 600 ms duration and no preparation delay; without an entry, the
            // shadow player cannot play that source.
            ShadowMediaPlayer.addMediaInfo(toneSource(tone), new ShadowMediaPlayer.MediaInfo(600, 0));
        }
    }

    /**
     * The resource URI uses the app package and the raw resource id, so it matches a source opened
     * by that id.
     */
    protected static DataSource toneSource(int tone) {
        return DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse("android.resource://com.melravan.store/" + tone));
    }

    /**
     * Pairs up alternate arguments: message("type", "order", "id", "9") gives type=order and id=9.
     * A repeated key keeps its last value, and an odd count throws on the final key.
     */
    protected static RemoteMessage message(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage.Builder("store-test").setData(data).build();
    }

    @After
    public void closeConnections() {
        // Disconnects the shared socket after each test so no connection outlives it.
        SocketManager.disconnect();
    }
}
