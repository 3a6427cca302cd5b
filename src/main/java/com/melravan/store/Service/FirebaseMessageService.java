/*
 * Handles Firebase Cloud Messaging data messages for the store app. A message may first wake the
 * app or its socket connection. Then, for a logged-in user only, it either stops a ringing order
 * alert or publishes an order alert and posts a system notification. Each order field is read
 * through several fallback payload keys. The last order id is kept in preferences so that a later
 * stop message can be matched against it. The static alertPlayer mirrors the player that
 * OrderAlerts reports, and onNewToken stores a refreshed token and registers it again.
 */
package com.melravan.store.Service;

import app.alert.OrderAlerts;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.melravan.store.R;
import com.melravan.store.notification.OrderAlertActionReceiver;
import com.melravan.store.ui.MainActivity;
import com.melravan.store.util.Constant;
import com.melravan.store.web.WebViewSecurityPolicy;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import launcher.AppLauncher;

import prefs.AppPreferences;

import socket.SocketManager;

import support.AppHelper;

public class FirebaseMessageService extends FirebaseMessagingService {
    /**
     * Static, so it is shared across the process: it is set after each alert starts and set to
     * null when a matching stop message arrives.
     */
    public static MediaPlayer alertPlayer;

    /**
     * Tries unique_order_id, then order_id, then id, taking the first value that is not blank. It
     * returns that value trimmed, or "" when none is found, never null; e.g. {"unique_order_id":"
     * ", "order_id":"42 "} gives "42".
     */
    public static String getOrderId(Map<String, String> data) {
        String unique = data.get("unique_order_id");
        if (unique == null || unique.trim().isEmpty()) {
            unique = data.get("order_id");
        }
        if (unique == null || unique.trim().isEmpty()) {
            unique = data.get("id");
        }
        return unique == null ? "" : unique.trim();
    }

    /**
     * A domain without a trailing slash gets one before the dashboard path is appended. A value
     * that WebViewSecurityPolicy rejects is replaced by the normalized main domain.
     */
    public static String getDashboardUrl() {
        String mainDomain = AppPreferences.getString("main_domain");
        if (mainDomain == null || mainDomain.trim().isEmpty()) {
            mainDomain = Constant.normalizedMainDomain();
        }
        String safeDomain = mainDomain.trim();
        if (!safeDomain.endsWith("/")) {
            safeDomain += "/";
        }
        // The check runs after the slash is added, so the policy sees the same string that the
        // path is appended to.
        if (!WebViewSecurityPolicy.isTrustedMelravanUrl(safeDomain)) {
            safeDomain = Constant.normalizedMainDomain();
        }
        return safeDomain + "public/store-owner/dashboard";
    }

    /**
     * Works like getOrderId but over keys the caller chooses, in the order given. It returns the
     * first trimmed non-blank value, or "" when every key is missing or blank.
     */
    public static String firstNonEmptyValue(Map<String, String> data, String... keys) {
        for (String key : keys) {
            String value = data.get(key);
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Uses the same key order as getOrderId. A found id overwrites the stored order_id that the
     * stop_playing branch compares against. The alert is played even when no id is found, in which
     * case orderId is passed through null or blank.
     */
    public final void recordOrderEvent(String source, Map<String, String> data) {
        String orderId = data.get("unique_order_id");
        if (orderId == null || orderId.trim().isEmpty()) {
            orderId = data.get("order_id");
        }
        if (orderId == null || orderId.trim().isEmpty()) {
            orderId = data.get("id");
        }
        if (orderId != null && !orderId.trim().isEmpty()) {
            AppPreferences.putString("order_id", orderId.trim());
        }

        OrderAlerts.playOrderAlert(getApplicationContext(), orderId, source);
        // Copies whatever player OrderAlerts now holds into the shared static field.
        alertPlayer = OrderAlerts.currentPlayer();
    }

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Created with the service context before any of the static AppPreferences calls below.
        new AppPreferences(this);
        // Get the custom data from the remote message
        Map<String, String> data = remoteMessage.getData();
        Log.d("FirebaseMessageService", "onMessageReceived: " + data);
        // This runs before the logged_in check, so it applies to logged-out users too. When
        // MainActivity.firebaseApp is set, only the socket is reconnected, and only if has_socket
        // is set; otherwise AppLauncher is started.
        if (data.containsKey("trigger_app")) {
            if (MainActivity.firebaseApp != null) {
                // has socket connection
                if (AppPreferences.getBoolean("has_socket")) {
                    SocketManager.connect(this, AppPreferences.getString("UserId"));
                }
            } else {
                new AppLauncher(this);
            }
        }

        // Stop handling, alert publishing and notifications are all skipped for a user who is not
        // logged in.
        if (!AppPreferences.getBoolean("logged_in")) return;

        if ("yes".equals(data.get("stop_playing"))) {
            String receivedOrderId = data.get("unique_order_id");
            String currentOrderId = AppPreferences.getString("order_id");
            // A stop message matches when it carries no unique_order_id or the same id as the
            // stored one. For example, stored "A1" and received "B2" leaves the alert playing. The
            // stored id may have come from the order_id or id fallback in recordOrderEvent.
            if (receivedOrderId == null || receivedOrderId.equals(currentOrderId)) {
                OrderAlerts.stopAlert();
                alertPlayer = null;
                if (MainActivity.activeDialog != null && MainActivity.activeDialog.isShowing()) {
                    MainActivity.activeDialog.dismiss();
                }
                AppPreferences.putBoolean("sms_token", Boolean.FALSE);
            }
        } else {
            // hasSocket is read once here and used later to decide whether a system notification
            // is posted.
            boolean generalNotification = "yes".equals(data.get("general_notification"));
            boolean hasSocket = AppPreferences.getBoolean("has_socket");
            String defaultContentText = "Une nouvelle commande vient d’arriver.";

            if (!generalNotification) {
                // The publish step needs an application context. recordOrderEvent below still runs
                // when it is null, so the alert plays either way.
                Context applicationContext = getApplicationContext();
                if (applicationContext != null) {
                    new AppPreferences(applicationContext.getApplicationContext());
                    String uniqueOrderId = AppHelper.firstNonBlank(data,
                            "unique_order_id", "uniqueOrderId", "order_unique_id");
                    String orderId = AppHelper.firstNonBlank(data, "order_id", "id", "orderId");
                    String rawTitle = AppHelper.firstNonBlank(data, "title");
                    String orderTitle = AppHelper.isBlank(rawTitle) ? "Nouvelle commande" : rawTitle;
                    String rawMessage = AppHelper.firstNonBlank(data, "message", "body", "notification_body");
                    String orderMessage = AppHelper.isBlank(rawMessage)
                            ? "Une nouvelle commande vient d’arriver."
                            : rawMessage;
                    String orderUrl = AppHelper.firstNonBlank(data, "order_url", "click_action", "url", "link");
                    // Lowercased with Locale.US so the substring checks below match the same way
                    // on any device locale.
                    String alertKind = AppHelper.firstNonBlank(data,
                            "alert_kind", "type", "payload_kind", "source").toLowerCase(Locale.US);
                    // Native order alerts and payloads with an order id always open the default order page
                    if (!alertKind.contains("store_new_order") && !alertKind.contains("android-native")
                            && AppHelper.isBlank(AppHelper.firstNonBlank(data,
                            "unique_order_id", "order_id", "orderId"))) {
                        if (AppHelper.isBlank(orderUrl)) {
                            orderUrl = AppHelper.defaultOrderUrl();
                        }
                    } else {
                        orderUrl = AppHelper.defaultOrderUrl();
                    }
                    // The chosen URL passes through trustedInitialUrl before it is handed to
                    // publishOrderAlert.
                    String trustedUrl = WebViewSecurityPolicy.trustedInitialUrl(orderUrl);
                    AppHelper.publishOrderAlert(applicationContext, orderId, uniqueOrderId, orderTitle, orderMessage,
                            AppHelper.firstNonBlank(data,
                                    "customer_name", "customer", "client_name", "user_name", "name"),
                            AppHelper.firstNonBlank(data,
                                    "customer_phone", "phone", "client_phone", "user_phone"),
                            AppHelper.firstNonBlank(data,
                                    "restaurant_name", "store_name", "restaurant", "store"),
                            AppHelper.firstNonBlank(data,
                                    "order_total_label", "total_label", "order_total", "payable", "total", "amount"),
                            AppHelper.firstNonBlank(data,
                                    "payment_method", "payment_mode", "payment"),
                            AppHelper.firstNonBlank(data,
                                    "delivery_type_label", "delivery_type"),
                            AppHelper.firstNonBlank(data,
                                    "delivery_address", "address", "customer_address"),
                            AppHelper.firstNonBlank(data,
                                    "items_summary", "items", "order_items"),
                            trustedUrl, "fcm-ingress");
                }
                recordOrderEvent("fcm-ingress", data);
            }

            // Show a notification unless the socket connection already delivers it
            if (!hasSocket || generalNotification ||
                    data.containsKey("has_socket")) {
                OrderAlerts.createNotificationChannels(this);
                boolean generalNotificationValue = "yes".equals(data.get("general_notification"));
                String channelId = generalNotificationValue ? "general_notifications" : "orders_alert_v3";
                // Only the presence of the general_notification key is tested here, not "yes". For
                // example, general_notification "no" with a click_action uses that click_action,
                // while a payload without the key always opens the dashboard.
                String clickAction =
                        data.get("general_notification") == null ?
                                getDashboardUrl()
                                : data.get("click_action") != null ?
                                data.get("click_action")
                                : getDashboardUrl();
                if (!generalNotificationValue) {
                    // In this branch an order payload reaches recordOrderEvent a second time, now
                    // with source local-notification, after the fcm-ingress call above.
                    recordOrderEvent("local-notification", data);
                    Log.d("FirebaseMessageService", "order alert audio state after FCM order notification: "
                            + "orderId=" + AppPreferences.getString("order_id")
                            + ", playing=" + OrderAlerts.isPlaying());
                }
                // Define action on notification click
                Intent intent = new Intent(this, MainActivity.class);
                // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and hands
                // it this intent instead of stacking a new instance.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("URL", WebViewSecurityPolicy.trustedInitialUrl(clickAction));
                String orderId = getOrderId(data);
                int notificationId;
                // The id is derived from the order id, so repeated messages for the same order
                // replace that order's notification; e.g. order "42" always maps to the absolute
                // hash of "store-order-42". Without an id, a random value from 1 to 100000 is
                // used.
                if (orderId != null && !orderId.trim().isEmpty()) {
                    notificationId = Math.abs(("store-order-" + orderId).hashCode());
                } else {
                    notificationId = new Random().nextInt(100000) + 1;
                }

                // Using notificationId as the request code keeps the PendingIntents of different
                // notifications apart. FLAG_UPDATE_CURRENT refreshes the extras of a PendingIntent
                // reused for the same id. FLAG_IMMUTABLE is required from Android 12.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Intent stopIntent = new Intent(this, OrderAlertActionReceiver.class);
                stopIntent.setAction("com.melravan.store.action.STOP_ORDER_ALERT_AUDIO");
                stopIntent.putExtra("notification_id", notificationId);
                stopIntent.putExtra("order_id", getOrderId(data));
                // The stop broadcast uses notificationId + 100000 as its request code, e.g. 42
                // becomes 100042.
                PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this,
                        100000 + notificationId,
                        stopIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                String title = data.get("title") == null ?
                        getString(R.string.app_name) :
                        data.get("title");

                // This plain body reads only the "message" key; the order body built below also
                // falls back to body and notification_body.
                String Body = data.get("message") == null
                        ? "New notification"
                        : data.get("message");

                boolean isOrderNotification = !generalNotificationValue;
                String notificationBody = Body;
                // Each detail found is added through appendDetail under a French label, and the
                // message text goes on a new line after them. With no details, the body is the
                // message text, or the default French sentence when that is blank too.
                if (isOrderNotification) {
                    StringBuilder rich = new StringBuilder();
                    AppHelper.appendDetail(rich, "Commande",
                            AppHelper.firstNonBlank(data,
                                    "unique_order_id", "order_id", "id"));
                    AppHelper.appendDetail(rich, "Client",
                            AppHelper.firstNonBlank(data,
                                    "customer_name", "customer", "client_name",
                                    "user_name", "name"));
                    AppHelper.appendDetail(rich, "Téléphone",
                            AppHelper.firstNonBlank(data,
                                    "customer_phone", "phone", "client_phone",
                                    "user_phone"));
                    AppHelper.appendDetail(rich, "Total",
                            AppHelper.firstNonBlank(data,
                                    "order_total_label", "total_label",
                                    "order_total", "payable", "total", "amount"));
                    AppHelper.appendDetail(rich, "Paiement",
                            AppHelper.firstNonBlank(data,
                                    "payment_method", "payment_mode", "payment"));
                    AppHelper.appendDetail(rich, "Adresse",
                            AppHelper.firstNonBlank(data,
                                    "delivery_address", "address", "customer_address"));
                    AppHelper.appendDetail(rich, "Articles",
                            AppHelper.firstNonBlank(data,
                                    "items_summary", "items", "order_items"));
                    String messageBody = AppHelper.firstNonBlank(data,
                            "message",
                            "body",
                            "notification_body");
                    if (rich.length() > 0) {
                        if (!AppHelper.isBlank(messageBody)) {
                            rich.append('\n').append(messageBody);
                        }
                        notificationBody = rich.toString().trim();
                    } else {
                        notificationBody = AppHelper.isBlank(messageBody)
                                ? "Une nouvelle commande vient d’arriver."
                                : messageBody;
                    }
                }
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
                notificationBuilder.setSmallIcon(R.drawable.ic_launcher_foreground);
                notificationBuilder.setContentTitle(title);

                // The collapsed line joins order id, total and restaurant with " • " and skips
                // empty parts; e.g. id "A1" and total "12 €" with no restaurant give "A1 • 12 €".
                // Unlike the expanded body, the total lookup here does not try "payable".
                String contentText = defaultContentText;
                if (isOrderNotification) {
                    String uniqueOrderId = firstNonEmptyValue(data,
                            "unique_order_id",
                            "order_id",
                            "id");
                    String total = firstNonEmptyValue(data,
                            "order_total_label",
                            "total_label",
                            "order_total",
                            "total",
                            "amount");
                    String restaurant = firstNonEmptyValue(data,
                            "restaurant_name",
                            "store_name",
                            "restaurant",
                            "store");
                    StringBuilder meta = new StringBuilder();
                    if (!uniqueOrderId.isEmpty()) {
                        meta.append(uniqueOrderId);
                    }
                    if (!total.isEmpty()) {
                        if (meta.length() > 0) {
                            meta.append(" • ");
                        }
                        meta.append(total);
                    }
                    if (!restaurant.isEmpty()) {
                        if (meta.length() > 0) {
                            meta.append(" • ");
                        }
                        meta.append(restaurant);
                    }
                    if (meta.length() != 0) {
                        contentText = meta.toString();
                    } else if (Body != null && !Body.trim().isEmpty()) {
                        contentText = Body;
                    }
                } else {
                    contentText = Body;
                }
                notificationBuilder.setContentText(contentText);
                // Order notifications carry the fixed subtext "Demo Shop"; general ones carry
                // none.
                notificationBuilder.setSubText(isOrderNotification ? "Demo Shop" : null);
                notificationBuilder.setPriority(isOrderNotification
                        ? NotificationCompat.PRIORITY_MAX
                        : NotificationCompat.PRIORITY_HIGH);
                // "alarm" and "status" are the string values of NotificationCompat.CATEGORY_ALARM
                // and CATEGORY_STATUS.
                notificationBuilder.setCategory(isOrderNotification ? "alarm" : "status");
                notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
                // The builder's sound takes effect only before Android 8; from then on the sound
                // set on the channel applies.
                notificationBuilder.setSound(isOrderNotification
                        ? OrderAlerts.getAlertSoundUri(this)
                        : null);
                // Auto cancel on, only-alert-once off
                notificationBuilder.setAutoCancel(true);
                // Because only-alert-once is off, a repeated message for the same order re-alerts
                // even though it replaces the notification with the same id.
                notificationBuilder.setOnlyAlertOnce(false);
                notificationBuilder.setContentIntent(pendingIntent);
                NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
                textStyle.bigText(isOrderNotification
                        ? notificationBody
                        : Body);
                notificationBuilder.setStyle(textStyle);

                // The view action reuses the content intent. The stop action sends the broadcast
                // that carries the notification id and order id.
                if (isOrderNotification) {
                    notificationBuilder.addAction(
                            R.drawable.ic_launcher_foreground,
                            "Voir la commande",
                            pendingIntent
                    );
                    notificationBuilder.addAction(
                            R.drawable.ic_launcher_foreground,
                            "Arrêter la sonnerie",
                            stopPendingIntent
                    );
                }
                Bitmap bitmap = null;
                // image is preferred over badge; whichever is used is treated as a path appended
                // to the stored api_domain.
                String imageUri = data.get("image") != null ?
                        data.get("image") : data.get("badge");
                if (imageUri != null) {
                    String apiDomain = AppPreferences.getString("api_domain");
                    if (apiDomain != null && apiDomain.length() >= 2) {
                        // Remove the last character from apiDomain
                        imageUri = apiDomain.substring(0, apiDomain.length() - 1) + imageUri;
                        // Only https results are fetched, with 5 second connect and read timeouts.
                        // An IOException is logged and the notification is posted without a
                        // picture.
                        if (imageUri.startsWith("https://")) {
                            try {
                                URL url = new URL(imageUri);
                                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                                con.setConnectTimeout(5 * 1000);
                                con.setReadTimeout(5 * 1000);
                                con.setDoInput(true);
                                con.connect();
                                try (InputStream input = con.getInputStream()) {
                                    bitmap = BitmapFactory.decodeStream(input);
                                }
                            } catch (IOException e) {
                                Log.e("FirebaseMessageService", "Unable to load notification image: " + e.getMessage());
                            }
                        }
                    }
                }
                if (bitmap != null) {
                    // Only an explicit image replaces the BigTextStyle with a big picture; a badge
                    // is used only as the large icon. bigLargeIcon(null) hides the large icon
                    // while the notification is expanded.
                    if (data.get("image") != null) { // Big picture only for an explicit image
                        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
                        style.bigPicture(bitmap);
                        style.bigLargeIcon(null);
                        notificationBuilder.setStyle(style);
                    }
                    notificationBuilder.setLargeIcon(bitmap);
                }
                NotificationManager notificationManager = (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);

                if (notificationManager != null) {
                    // Posting under notificationId replaces any earlier notification for the same
                    // order id.
                    notificationManager.notify(notificationId, notificationBuilder.build());
                    if (!generalNotificationValue) {
                        Log.d("FirebaseMessageService",
                                "rich native order notification shown, notificationId="
                                        + notificationId
                                        + ", url="
                                        + clickAction
                                        + ", playing="
                                        + OrderAlerts.isPlaying());
                    }
                }
            }
        }
    }

    @Override
    public final void onNewToken(String token) {
        super.onNewToken(token);
        try {
            new AppPreferences(this);
            // A blank token marks token_available false and returns without storing or registering
            // anything.
            if (token == null || token.trim().isEmpty()) {
                AppPreferences.putBoolean("token_available", Boolean.FALSE);
                Log.w("FirebaseMessageService", "onNewToken received empty native FCM token");
                return;
            }
            AppPreferences.putString("fcm_token", token);
            AppPreferences.putBoolean("token_available", Boolean.TRUE);
            MainActivity.registerPushToken(getApplicationContext(), "firebase-on-new-token");
            Log.d("FirebaseMessageService", "onNewToken stored native FCM token, length=" + token.length());
        } catch (Throwable throwable) {
            Log.w("FirebaseMessageService", "onNewToken failed", throwable);
        }
    }
}
