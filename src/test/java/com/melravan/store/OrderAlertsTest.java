/*
 * Drives the order-alert flow under Robolectric through its entry points: messages handed to
 * FirebaseMessageService, a live WebSocket feed through NotificationService, notification actions,
 * and signals from MainActivity's WebView. Assertions read the shared state the flow leaves
 * behind: AppPreferences keys, the static OrderAlerts player and order id,
 * MainActivity.activeDialog, posted notifications, and recorded broadcasts or started intents.
 * Every test starts signed in, so the signed-out cases turn the flag off explicitly. Broadcast
 * work only takes effect once the main looper is idled, which is why several tests idle it before
 * asserting.
 */
package com.melravan.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.webkit.ConsoleMessage;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import app.alert.OrderAlerts;
import app.printer.WebDashboardChromeClient;

import com.melravan.store.Service.FirebaseMessageService;
import com.melravan.store.Service.NotificationService;
import com.melravan.store.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import prefs.AppPreferences;
import support.AppHelper;

public class OrderAlertsTest extends StoreTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationManager notifications;
    private FirebaseMessageService messaging;

    @Before
    public void signIn() {
        // The instance is discarded; only constructing it with the application matters before the
        // static AppPreferences calls.
        new AppPreferences(app);
        AppPreferences.putBoolean("logged_in", true);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // setupService takes the service through its lifecycle, so onMessageReceived can be called
        // on it directly.
        messaging = Robolectric.setupService(FirebaseMessageService.class);
    }

    /**
     * Recomputes the id the app is expected to post an order under: the absolute hash of
     * "store-order-" plus the order id, so "A1" hashes "store-order-A1".
     */
    private static int notificationId(String orderId) {
        return Math.abs(("store-order-" + orderId).hashCode());
    }

    /**
     * Filters all posted notifications by channel id, for channels whose notification id the test
     * does not know.
     */
    private List<Notification> posted(String channel) {
        List<Notification> found = new ArrayList<>();
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            if (channel.equals(notification.getChannelId())) {
                found.add(notification);
            }
        }
        return found;
    }

    @Test
    public void anOrderMessagePublishesTheAlertPlaysTheToneAndNotifies() {
        // A message carrying unique_order_id is treated as an order: it must set the pending
        // preferences, broadcast SHOW_ORDER_ALERT, start the tone and post a notification.
        messaging.onMessageReceived(message("unique_order_id", "A1", "title", "New order", "message", "Table 4",
                "customer_name", "Ana", "order_total", "12 EUR", "store_name", "Central"));

        assertTrue(AppPreferences.getBoolean("order_alert_pending"));
        assertEquals("A1", AppPreferences.getString("order_alert_unique_order_id"));
        assertEquals("Ana", AppPreferences.getString("order_alert_customer"));
        assertTrue(AppPreferences.getString("order_alert_url").contains("/order/"));
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.melravan.store.action.SHOW_ORDER_ALERT", broadcast.getAction());
        assertTrue(OrderAlerts.isPlaying());
        assertEquals("A1", OrderAlerts.orderId);
        MediaPlayer player = OrderAlerts.player;
        // With no tone chosen in preferences, the player is loaded with the alert_01 raw resource.
        assertEquals(toneSource(R.raw.alert_01), shadowOf(player).getDataSource());

        Notification notification = shadowOf(notifications).getNotification(notificationId("A1"));
        assertEquals("orders_alert_v3", notification.getChannelId());
        // The collapsed text joins order id, total and store name with bullets. The expanded text
        // puts order, client and total on labelled lines, followed by the message body.
        assertEquals("A1 • 12 EUR • Central", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Commande : A1\nClient : Ana\nTotal : 12 EUR\nTable 4",
                notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(2, notification.actions.length);
        // Tapping carries the store-owner dashboard address in the URL extra, not the order URL
        // saved in preferences.
        assertEquals("https://shop.example/public/store-owner/dashboard",
                shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("URL"));

        // A second message for the order already playing must not restart the tone, so the same
        // player instance stays.
        messaging.onMessageReceived(message("unique_order_id", "A1", "title", "New order"));
        assertSame(player, OrderAlerts.player);

        // general_notification messages go to their own channel with the message as text, and
        // click_action becomes the URL opened on tap.
        messaging.onMessageReceived(message("general_notification", "yes", "title", "News", "message", "Hello",
                "click_action", "https://shop.example/public/news"));
        Notification general = posted("general_notifications").get(0);
        assertEquals("Hello", general.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("https://shop.example/public/news",
                shadowOf(general.contentIntent).getSavedIntent().getStringExtra("URL"));
    }

    @Test
    public void aSignedOutUserGetsNothing() {
        // With logged_in off, the same order message does nothing: no tone, no pending flag, no
        // notifications.
        AppPreferences.putBoolean("logged_in", false);
        messaging.onMessageReceived(message("unique_order_id", "A1", "title", "New order"));
        assertFalse(OrderAlerts.isPlaying());
        assertFalse(AppPreferences.getBoolean("order_alert_pending"));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void aStopMessageStopsItsOwnOrderOnly() {
        // The activity must exist so the dialog has a window to show in.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        messaging.onMessageReceived(message("unique_order_id", "A1"));
        MainActivity.activeDialog = new AlertDialog.Builder(activity).setMessage("new order").create();
        MainActivity.activeDialog.show();

        // A stop naming a different order leaves both the tone and the open dialog alone.
        messaging.onMessageReceived(message("stop_playing", "yes", "unique_order_id", "B2"));
        assertTrue(OrderAlerts.isPlaying());
        assertTrue(MainActivity.activeDialog.isShowing());

        // A stop naming the playing order silences it and dismisses the dialog.
        messaging.onMessageReceived(message("stop_playing", "yes", "unique_order_id", "A1"));
        assertFalse(OrderAlerts.isPlaying());
        assertFalse(MainActivity.activeDialog.isShowing());
        assertFalse(AppPreferences.getBoolean("sms_token"));

        messaging.onMessageReceived(message("unique_order_id", "C3"));
        // A stop with no order id stops whichever order is playing.
        messaging.onMessageReceived(message("stop_playing", "yes"));
        assertFalse(OrderAlerts.isPlaying());
    }

    @Test
    public void theNotificationStopActionSilencesTheAlertAndRemovesTheNotification() throws Exception {
        messaging.onMessageReceived(message("unique_order_id", "A1"));
        Notification notification = shadowOf(notifications).getNotification(notificationId("A1"));

        // Action index 1 is the stop action. Sending its PendingIntent queues a broadcast that is
        // delivered only once the main looper idles.
        notification.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(OrderAlerts.isPlaying());
        assertFalse(AppPreferences.getBoolean("order_alert_pending"));
        assertNull(shadowOf(notifications).getNotification(notificationId("A1")));
    }

    @Test
    public void inTheAppTheAlertFollowsBroadcastsResumesConsoleSignalsAndOrderPages() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Publishing directly, with most fields null, broadcasts to the running activity, which
        // starts the tone once the main looper idles.
        AppHelper.publishOrderAlert(app, "17", "U17", "New order", null, null, null, null, null, null, null,
                null, null, null, "test");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(OrderAlerts.isPlaying());
        assertEquals("U17", OrderAlerts.orderId);

        // Played, but no longer pending: a resume asks with the plain dialog, whose dismissal stops it.
        AppHelper.clearPendingOrderAlert(app);
        // Pausing then resuming runs the activity's resume check, which decides which dialog to
        // show.
        controller.pause().resume();
        assertTrue(MainActivity.activeDialog.isShowing());
        MainActivity.activeDialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(OrderAlerts.isPlaying());

        // MainActivity's chrome client watches console output from the page.
        WebDashboardChromeClient chrome = (WebDashboardChromeClient) shadowOf(activity.webView).getWebChromeClient();
        // Matching ignores case: "NEW ORDER" starts the tone, and a message containing "NO New
        // Order" stops it.
        chrome.onConsoleMessage(new ConsoleMessage("NEW ORDER", "", 1, ConsoleMessage.MessageLevel.LOG));
        assertTrue(OrderAlerts.isPlaying());
        chrome.onConsoleMessage(new ConsoleMessage("NO New Order", "", 1, ConsoleMessage.MessageLevel.LOG));
        assertFalse(OrderAlerts.isPlaying());
        // A third signal within ten seconds of the previous one is ignored.
        chrome.onConsoleMessage(new ConsoleMessage("new order", "", 1, ConsoleMessage.MessageLevel.LOG));
        assertFalse("throttled for ten seconds", OrderAlerts.isPlaying());
        // Clearing lastEventTime lifts the ten-second throttle, so the next signal is ignored only
        // because the activity is paused.
        activity.lastEventTime = 0L;
        controller.pause();
        chrome.onConsoleMessage(new ConsoleMessage("new order", "", 1, ConsoleMessage.MessageLevel.LOG));
        assertFalse("only while visible", OrderAlerts.isPlaying());

        controller.resume();
        OrderAlerts.playOrderAlert(app, "18", "test");
        // Finishing the load of order 18's page stops the alert for order 18.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView,
                "https://shop.example/public/store-owner/order/18");
        assertFalse(OrderAlerts.isPlaying());
    }

    @Test
    public void theServiceKeepsTheLiveConnectionAndItsOrdersAreHandledAsFcmOrders() throws Exception {
        // MockWebServer plays the realtime host and upgrades the first request to a WebSocket. The
        // queues pass the opened socket and the close code from server threads to the test thread.
        MockWebServer realtime = new MockWebServer();
        BlockingQueue<WebSocket> opened = new ArrayBlockingQueue<>(1);
        BlockingQueue<String> closed = new ArrayBlockingQueue<>(1);
        realtime.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                opened.add(webSocket);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answering the client's close frame with code 1000 completes the close handshake,
                // and the code the client sent is recorded.
                webSocket.close(1000, null);
                closed.add("closed " + code);
            }
        }));
        realtime.start();
        // Pointing api_domain at the mock server, enabling has_socket and setting UserId makes the
        // service connect to /socket?user_id=42 there.
        AppPreferences.putString("api_domain", realtime.url("/").toString());
        AppPreferences.putBoolean("has_socket", true);
        AppPreferences.putString("UserId", "42");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Through the page bridge, the activity starts NotificationService and shows a toast.
        // Robolectric only records the start, so the service is then built and started by hand
        // from the recorded intent.
        activity.getWebAppInterface().startNotificationService();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), start.getComponent().getClassName());
        assertEquals("Notification Service started", ShadowToast.getTextOfLatestToast());
        NotificationService service = Robolectric.buildService(NotificationService.class, start).create()
                .startCommand(0, 1).get();
        // The service posts its foreground notification on the background channel.
        assertEquals("background_notification_channel", shadowOf(service).getLastForegroundNotification().getChannelId());
        assertEquals("/socket?user_id=42", realtime.takeRequest(5, TimeUnit.SECONDS).getPath());

        // The server pushes an order as JSON with the same keys as an FCM order message.
        opened.poll(5, TimeUnit.SECONDS).send("{\"unique_order_id\":\"S1\",\"title\":\"Socket order\",\"order_total\":\"9\"}");
        Notification notification = null;
        // Socket messages arrive on another thread, so the loop sleeps and idles the main looper
        // up to 100 times, about two seconds, until the order's notification appears.
        for (int i = 0; i < 100 && notification == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            notification = shadowOf(notifications).getNotification(notificationId("S1"));
        }
        assertNotNull(notification);
        assertEquals("orders_alert_v3", notification.getChannelId());
        // The socket order leaves the same preference and player state as an FCM order.
        assertEquals("S1", AppPreferences.getString("order_alert_unique_order_id"));
        assertEquals("S1", OrderAlerts.orderId);

        // The ActivityManager shadow is made to list the service as running in the foreground
        // before stopNotificationService is called.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = start.getComponent();
        running.foreground = true;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        activity.getWebAppInterface().stopNotificationService();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("stop_notification_service", stop.getAction());
        // The stop intent is delivered by hand. The service must stop itself and close its socket
        // with code 1000, which the server's onClosing records.
        service.onStartCommand(stop, 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("closed 1000", closed.poll(5, TimeUnit.SECONDS));
        realtime.shutdown();
    }

    @Test
    public void aTriggerMessageStartsTheAppWhenFirebaseIsNotUp() {
        AppPreferences.putBoolean("logged_in", false);
        // trigger_app starts MainActivity even when signed out. The intent needs
        // FLAG_ACTIVITY_NEW_TASK because it is started from a non-activity context.
        messaging.onMessageReceived(message("trigger_app", "yes"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
