/*
 * Builds and configures notification channels for API 26 and up. The build methods create a
 * channel with an id, a name and an importance. The configure and apply methods set further
 * properties on a channel passed in, so they must run before the channel is created with the
 * system, which fixes importance, vibration and lights from then on.
 */
package notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import androidx.annotation.RequiresApi

/** The three channels that the app posts on. */
@RequiresApi(Build.VERSION_CODES.O)
object NotificationChannels {
    /**
     * Channel ids. A created channel keeps its importance, vibration and light settings on the
     * device, so different values for those settings need a new id.
     */
    const val ORDERS = "orders_alert_v3"
    const val GENERAL = "general_notifications"
    const val BACKGROUND = "background_notification_channel"

    @JvmStatic
    fun buildPrimaryOrdersChannel() = NotificationChannel(ORDERS, "New orders", NotificationManager.IMPORTANCE_HIGH)

    @JvmStatic
    fun configurePrimaryChannel(channel: NotificationChannel) {
        channel.description = "New orders, with their alert tone"
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }

    @JvmStatic
    fun applyPrimaryChannelDefaults(channel: NotificationChannel) {
        channel.enableVibration(true)
        channel.enableLights(true)
        channel.setShowBadge(true)
    }

    @JvmStatic
    fun buildCancelledOrdersChannel() = NotificationChannel(GENERAL, "General notifications", NotificationManager.IMPORTANCE_HIGH)

    @JvmStatic
    fun configureCancelledChannel(channel: NotificationChannel) {
        channel.description = "Order changes and other store news"
    }

    @JvmStatic
    fun buildFilterStateChannel() = NotificationChannel(BACKGROUND, "Background service", NotificationManager.IMPORTANCE_LOW)
}
