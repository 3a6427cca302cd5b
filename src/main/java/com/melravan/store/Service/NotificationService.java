/*
 * A foreground service that keeps the socket connection running. onCreate prepares preferences and
 * notification channels. onStartCommand acts only on the explicit start and stop action strings. A
 * start puts the service in the foreground with an ongoing low-priority notification and connects
 * the socket for a logged-in user with has_socket set. A stop disconnects the socket, as does
 * onDestroy.
 */
package com.melravan.store.Service;

import app.alert.OrderAlerts;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.melravan.store.R;
import com.melravan.store.ui.MainActivity;

import prefs.AppPreferences;

import socket.SocketManager;

public class NotificationService extends Service {

    @Override
    public final IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start intents.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        new AppPreferences(this);
        OrderAlerts.createNotificationChannels(this);
    }

    @Override
    public final void onDestroy() {
        SocketManager.disconnect();
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated like a missing action and goes to the ignore branch below.
        String action = intent == null ? null : intent.getAction();
        if ("stop_notification_service".equals(action)) {
            SocketManager.disconnect();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        if (!"start_notification_service".equals(action)) {
            Log.d("NotificationService", "Ignoring NotificationService start without explicit action");
            // Stopping with startId ends the service only if no later start request has arrived
            // since.
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        // Create an explicit intent for an Activity in your app
        Intent intent_main = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent_main,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "background_notification_channel");
        builder.setSmallIcon(R.drawable.ic_launcher_foreground);
        builder.setContentTitle("Notification Service");
        builder.setContentText("Running");
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        // Set the content intent
        builder.setContentIntent(pendingIntent);
        // Ongoing notification
        builder.setOngoing(true);

        // startForeground is called before the socket connects. The fixed id 1 makes repeated
        // starts replace the same notification.
        startForeground(1, builder.build());

        if (AppPreferences.getBoolean("logged_in")) {
            // has socket connection
            if (AppPreferences.getBoolean("has_socket")) {
                SocketManager.connect(
                        getApplicationContext(),
                        AppPreferences.getString("UserId")
                );
            }
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it, so
        // only a new start intent brings it back.
        return START_NOT_STICKY;
    }
}
