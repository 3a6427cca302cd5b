/*
 * Reacts only to the stop action. It stops the alert audio, clears the message service's static
 * player reference and the stored pending alert, then cancels the notification whose id came with
 * the intent.
 */
package com.melravan.store.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import com.melravan.store.Service.FirebaseMessageService
import com.melravan.store.ui.MainActivity
import prefs.AppPreferences
import support.AppHelper

/** The order notification's stop action: silences the alert and takes the notification away. */
class OrderAlertActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_STOP_ORDER_ALERT_AUDIO) return
        // Built only to open the shared preferences file, if nothing has opened it yet, before the
        // steps below use it.
        AppPreferences(context)
        MainActivity.stopOrderAlertAudio("notification-stop-action")
        FirebaseMessageService.alertPlayer = null
        AppHelper.clearPendingOrderAlert(context)
        // -1 means the extra was missing, and in that case no notification is cancelled.
        val notificationId = intent.getIntExtra("notification_id", -1)
        if (notificationId != -1) {
            NotificationManagerCompat.from(context).cancel(notificationId)
        }
    }

    companion object {
        const val ACTION_STOP_ORDER_ALERT_AUDIO = "com.melravan.store.action.STOP_ORDER_ALERT_AUDIO"
    }
}
