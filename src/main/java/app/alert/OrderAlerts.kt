/*
 * Holds one app-wide looping MediaPlayer that sounds the new-order alert, alongside color,
 * resource, formatting, argument-check and coroutine helpers. playOrderAlert, stopAlert, isPlaying
 * and currentPlayer are synchronized on the object and share the player and orderId fields.
 * playOrderAlert stops any older player, picks a tone from AppPreferences, starts it, and records
 * the order and an "sms_token" flag in preferences. stopAlertAudio releases the player and, when
 * asked, clears that flag. createNotificationChannels registers the order channels with the same
 * tone and audio attributes the player uses.
 */
package app.alert

import android.app.NotificationManager
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.util.Log
import android.util.TypedValue
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.TintTypedArray
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import colors.ColorBlend
import com.google.android.material.resources.MaterialAttributes
import com.melravan.store.R
import dispatch.DispatchedResume
import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import logging.LogSource
import notifications.NotificationChannels
import okhttp3.internal.concurrent.Task
import okhttp3.internal.concurrent.TaskRunner
import prefs.AppPreferences
import util.ResourceUtils

object OrderAlerts {
    /**
     * The single alert player; null when nothing is playing or after stopAlertAudio, and replaced
     * under the object's lock.
     */
    @JvmField
    var player: MediaPlayer? = null

    /**
     * Trimmed order id the current player was started for, or empty; playOrderAlert compares
     * against it to avoid restarting the same alert.
     */
    @JvmField
    var orderId = ""

    /**
     * Logs at fine level: the source tag, then s left-aligned and padded to 22 columns, then the
     * task name.
     */
    @JvmStatic
    fun logFine(
        message: Task,
        source: LogSource,
        s: String
    ) {
        TaskRunner.logger.fine("${source.tag} ${String.format("%-22s", s)}: ${message.name}")
    }

    /**
     * A given format wins over the type checks. A null value matches the CharSequence? branch, so
     * the text "null" is appended; a Char is appended as the character, not its code.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun StringBuilder.appendValue(value: Any?, format: ((Any?) -> CharSequence)?) {
        when {
            format != null -> append(format(value))
            value is CharSequence? -> append(value)
            value is Char -> append(value)
            else -> append(value.toString())
        }
    }

    @JvmStatic
    fun checkArgument(condition: Boolean, message: String) {
        if (!condition) {
            throw IllegalArgumentException(message)
        }
    }

    @JvmStatic
    fun checkNonNegative(value: Int) {
        if (value < 0) {
            throw IllegalArgumentException()
        }
    }

    /**
     * Only the first count slots are checked, and the message names the first null found, e.g. "at
     * index 2".
     */
    @JvmStatic
    fun checkElementsNotNull(count: Int, elements: Array<out Any?>) {
        for (index in 0 until count) {
            if (elements[index] == null) {
                throw NullPointerException("at index $index")
            }
        }
    }

    @JvmStatic
    fun checkNotNullValue(value: Any?, message: String) {
        if (value == null) {
            throw NullPointerException(message)
        }
    }

    /**
     * Rounds half away from zero to µs, ms or s and right-aligns the result in six columns; the
     * seconds text ends in a space to match the width of "ms". E.g. 999_499 ns gives 999 µs, while
     * 999_500 ns takes the ms branch as (999_500 + 500_000) / 1_000_000 = 1, printed "  1 ms";
     * -1_500 ns gives (-1_500 - 500) / 1_000 = -2 µs.
     */
    @JvmStatic
    fun formatDuration(ns: Long): String {
        val s = when {
            ns <= -999_500_000L -> "${(ns - 500_000_000) / 1_000_000_000} s "
            ns <= -999_500L -> "${(ns - 500_000) / 1_000_000} ms"
            ns <= 0L -> "${(ns - 500) / 1_000} \u00b5s"
            ns < 999_500L -> "${(ns + 500) / 1_000} \u00b5s"
            ns < 999_500_000L -> "${(ns + 500_000) / 1_000_000} ms"
            else -> "${(ns + 500_000_000) / 1_000_000_000} s "
        }
        return String.format("%6s", s)
    }

    /**
     * A resolved attribute with a resource id is read through ContextCompat.getColor; without an
     * id, its inline data is the color. defaultColor is returned only when the attribute doesn't
     * resolve.
     */
    @JvmStatic
    fun resolveColor(context: Context, attr: Int, defaultColor: Int): Int {
        val value: TypedValue? = MaterialAttributes.resolve(context, attr)
        val color: Int? = if (value != null) {
            val resourceId = value.resourceId
            if (resourceId != 0) ContextCompat.getColor(context, resourceId) else value.data
        } else {
            null
        }
        return color ?: defaultColor
    }

    /**
     * Same id-or-data rule as resolveColor, but with no default; a missing attribute is handled by
     * ResourceUtils.resolveOrThrow, which also receives the view's class name.
     */
    @JvmStatic
    fun resolveColorOrThrow(view: View, attr: Int): Int {
        val context = view.context
        val value: TypedValue = ResourceUtils.resolveOrThrow(attr, view.context, view.javaClass.canonicalName)
        val resourceId = value.resourceId
        return if (resourceId != 0) ContextCompat.getColor(context, resourceId) else value.data
    }

    @JvmStatic
    fun getStyledColorStateList(context: Context, attributes: TintTypedArray, index: Int): ColorStateList? {
        val typedArray = attributes.wrappedTypeArray
        // A resource id goes through AppCompatResources first; the array's own value is used when
        // there is no id or that lookup returns null.
        if (typedArray.hasValue(index)) {
            val resourceId = typedArray.getResourceId(index, 0)
            if (resourceId != 0) {
                val list = AppCompatResources.getColorStateList(context, resourceId)
                if (list != null) {
                    return list
                }
            }
        }
        return attributes.getColorStateList(index)
    }

    @JvmStatic
    fun getColorStateList(context: Context, array: TypedArray, index: Int): ColorStateList? {
        if (array.hasValue(index)) {
            val resourceId = array.getResourceId(index, 0)
            if (resourceId != 0) {
                val list = AppCompatResources.getColorStateList(context, resourceId)
                if (list != null) {
                    return list
                }
            }
        }
        return array.getColorStateList(index)
    }

    @JvmStatic
    @Synchronized
    fun currentPlayer(): MediaPlayer? {
        return player
    }

    @JvmStatic
    fun getDrawable(context: Context, array: TypedArray, index: Int): Drawable? {
        if (array.hasValue(index)) {
            val resourceId = array.getResourceId(index, 0)
            if (resourceId != 0) {
                val drawable = AppCompatResources.getDrawable(context, resourceId)
                if (drawable != null) {
                    return drawable
                }
            }
        }
        return array.getDrawable(index)
    }

    // A color counts as light when its CIE Y (luminance) is above one half.
    @JvmStatic
    fun isLightColor(color: Int): Boolean {
        // Zero returns false at once. Alpha is ignored; each channel is linearized from sRGB and
        // weighted into XYZ, and only Y decides. E.g. white gives Y = 100, so true; gray 128 gives
        // about 0.216 per channel, Y ≈ 21.6, so false.
        if (color != 0) {
            // A three-slot array from ColorBlend.tempArray is reused, and it is created and stored
            // there on first use.
            val tempArray = ColorBlend.tempArray
            var xyz: DoubleArray? = tempArray.get()
            if (xyz == null) {
                xyz = DoubleArray(3)
                tempArray.set(xyz)
            }
            val red = Color.red(color)
            val green = Color.green(color)
            val blue = Color.blue(color)
            if (xyz.size != 3) {
                throw IllegalArgumentException("outXyz must have a length of 3.")
            }
            val redNorm = red / 255.0
            val redLinear = if (redNorm < 0.04045) {
                redNorm / 12.92
            } else {
                Math.pow((redNorm + 0.055) / 1.055, 2.4)
            }
            val greenNorm = green / 255.0
            val greenLinear = if (greenNorm < 0.04045) {
                greenNorm / 12.92
            } else {
                Math.pow((greenNorm + 0.055) / 1.055, 2.4)
            }
            val blueNorm = blue / 255.0
            val blueLinear = if (blueNorm < 0.04045) {
                blueNorm / 12.92
            } else {
                Math.pow((blueNorm + 0.055) / 1.055, 2.4)
            }
            xyz[0] = (0.1805 * blueLinear + (0.3576 * greenLinear + 0.4124 * redLinear)) * 100.0
            val luminance = (0.0722 * blueLinear + (0.7152 * greenLinear + 0.2126 * redLinear)) * 100.0
            xyz[1] = luminance
            xyz[2] = (blueLinear * 0.9505 + (greenLinear * 0.1192 + redLinear * 0.0193)) * 100.0
            if (luminance / 100.0 > 0.5) {
                return true
            }
        }
        return false
    }

    /**
     * True from a font scale of 1.3 upward; e.g. 1.15f is false.
     */
    @JvmStatic
    fun isLargeFontScale(context: Context): Boolean {
        return context.resources.configuration.fontScale >= 1.3f
    }

    /**
     * Scales the overlay's own alpha by fraction before compositing it over background; an opaque
     * overlay at 0.12 gets alpha round(255 × 0.12) = 31.
     */
    @JvmStatic
    fun layerColor(background: Int, fraction: Float, overlay: Int): Int {
        return ColorUtils.compositeColors(
            ColorUtils.setAlphaComponent(overlay, Math.round(Color.alpha(overlay) * fraction)),
            background
        )
    }

    /**
     * Starts the looping alert unless the same non-empty order id is already playing. If the
     * chosen tone fails to start, alert_01 is tried once; if that fails too, the token state is
     * cleared.
     */
    @JvmStatic
    @Synchronized
    fun playOrderAlert(
        context: Context?,
        orderId: String?,
        source: String?
    ) {
        if (context == null) return
        val appContext: Context = context.applicationContext
        // The instance is not kept; it is only constructed with the application context before the
        // static AppPreferences calls below.
        AppPreferences(appContext)
        val normalizedOrderId: String =
            if (orderId == null) "" else orderId.trim { it <= ' ' }
        // A repeat for the playing order only reasserts the token and keeps playback going. An
        // empty id never matches, so each call without an id restarts the audio.
        if (isPlaying() &&
            normalizedOrderId.isNotEmpty() &&
            normalizedOrderId == OrderAlerts.orderId
        ) {
            AppPreferences.putBoolean("sms_token", true)
            Log.d(
                "OrderAlertAudioAuthority",
                "order alert already playing for orderId=$normalizedOrderId, source=$source"
            )
            return
        }
        // Releases any earlier player but keeps the token, since the new alert sets it again.
        stopAlertAudio(false)
        try {
            // Raw resource ids of the selectable tones; the first one is the default tone.
            val tones = intArrayOf(
                R.raw.alert_01,
                R.raw.alert_02,
                R.raw.alert_03,
                R.raw.alert_04,
                R.raw.alert_05,
                R.raw.alert_06,
                R.raw.alert_07,
                R.raw.tone_01,
                R.raw.tone_02,
                R.raw.tone_03,
                R.raw.tone_04
            )
            var toneResId: Int
            val selectedTonePosition: Int = AppPreferences.getInt("tone_item_position")
            // A saved position of 3 picks alert_04. A position outside 0..10 falls back to
            // matching "notification_tone" against the raw ids themselves, then to alert_01.
            toneResId = if (selectedTonePosition in tones.indices) {
                tones[selectedTonePosition]
            } else {
                val selectedTone: Int = AppPreferences.getInt("notification_tone")
                var index = 0
                var resolvedIndex = -1
                while (index < tones.size) {
                    if (tones[index] == selectedTone) {
                        resolvedIndex = index
                        break
                    }
                    index++
                }
                if (resolvedIndex >= 0) {
                    tones[resolvedIndex]
                } else {
                    R.raw.alert_01
                }
            }
            val alertUri: Uri =
                Uri.parse("android.resource://" + appContext.packageName + "/" + toneResId)
            val playerInstance = MediaPlayer()
            // Stored before prepare so that, if prepare or start throws, the catch can release
            // this half-built player through stopAlertAudio.
            player = playerInstance
            playerInstance.setAudioAttributes(createAlertAudioAttributes())
            playerInstance.setDataSource(appContext, alertUri)
            playerInstance.isLooping = true
            playerInstance.prepare()
            playerInstance.start()
            // Recorded only once playback has started, so a failed start never suppresses a later
            // retry for this id.
            OrderAlerts.orderId = normalizedOrderId
            AppPreferences.putBoolean("sms_token", true)
            if (normalizedOrderId.isNotEmpty()) {
                AppPreferences.putString("order_id", normalizedOrderId)
                try {
                    // Only numeric ids are also saved as an int; "A17" throws
                    // NumberFormatException and is kept only as the string under "order_id".
                    val orderIdNumber: Int = normalizedOrderId.toInt()
                    AppPreferences.putInt(orderIdNumber, "playing_for_order_d")
                } catch (e: NumberFormatException) {
                    // no-op.
                }
            }
            Log.d(
                "OrderAlertAudioAuthority",
                "order alert audio started, orderId=$normalizedOrderId, source=$source"
            )
        } catch (e: Throwable) {
            Log.w(
                "OrderAlertAudioAuthority",
                "Unable to start selected alert audio; trying default tone, source=$source",
                e
            )
            stopAlertAudio(false)
            try {
                val fallbackPlayer = MediaPlayer()
                player = fallbackPlayer
                fallbackPlayer.setAudioAttributes(createAlertAudioAttributes())
                fallbackPlayer.setDataSource(
                    appContext,
                    Uri.parse(
                        "android.resource://" + appContext.packageName + "/" + R.raw.alert_01
                    )
                )
                fallbackPlayer.isLooping = true
                fallbackPlayer.prepare()
                fallbackPlayer.start()
                OrderAlerts.orderId = normalizedOrderId
                AppPreferences.putBoolean("sms_token", true)
                Log.d(
                    "OrderAlertAudioAuthority",
                    "order alert default audio started, orderId=$normalizedOrderId, source=$source"
                )
            } catch (fallbackError: Throwable) {
                Log.w(
                    "OrderAlertAudioAuthority",
                    "Unable to start any alert audio, source=$source",
                    fallbackError
                )
                // With no audio at all, the token and the saved playing order are cleared.
                stopAlertAudio(true)
            }
        }
    }

    /**
     * Builds the coroutine for block with receiver and completion, wraps it with its interceptor,
     * and starts it through DispatchedResume. If starting throws, completion is resumed with that
     * failure and the exception is still rethrown.
     */
    @JvmStatic
    fun <T> startCancellable(
        block: suspend Continuation<*>.() -> T,
        receiver: Continuation<*>,
        completion: Continuation<T>
    ) {
        try {
            // Unit is the boxed form of a successful Result<Unit>.
            DispatchedResume.resumeCancellableWith(
                block.createCoroutineUnintercepted(receiver, completion).intercepted(),
                Unit,
                null
            )
        } catch (e: Throwable) {
            completion.resumeWith(Result.failure(e))
            throw e
        }
    }

    /**
     * MediaPlayer.isPlaying can throw IllegalStateException, for instance on a released player;
     * any throw reads as not playing.
     */
    @JvmStatic
    @Synchronized
    fun isPlaying(): Boolean {
        return try {
            player != null && player?.isPlaying == true
        } catch (e: Throwable) {
            false
        }
    }

    @JvmStatic
    @Synchronized
    fun stopAlert() {
        stopAlertAudio(true)
    }

    /**
     * stop is called only while playing, followed by reset and release, and any throw is
     * swallowed. finally clears player and orderId even on failure, so a broken player is never
     * reused. Passing false keeps "sms_token" for callers about to start a new alert.
     */
    @JvmStatic
    fun stopAlertAudio(clearTokenState: Boolean) {
        try {
            val currentPlayer = player
            if (currentPlayer != null) {
                if (currentPlayer.isPlaying) {
                    currentPlayer.stop()
                }
                currentPlayer.reset()
                currentPlayer.release()
            }
        } catch (e: Throwable) {
            // no-op.
        } finally {
            player = null
            orderId = ""
        }
        if (clearTokenState) {
            AppPreferences.putBoolean("sms_token", false)
            AppPreferences.remove("playing_for_order_d")
        }
    }

    /**
     * Ringtone usage with sonification content; shared by both players and by the primary
     * channel's sound.
     */
    @JvmStatic
    fun createAlertAudioAttributes(): AudioAttributes {
        return AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
    }

    /**
     * Strips a "|" margin. On each line whose first non-whitespace char is "|", everything through
     * it is dropped; other lines are kept as they are, and a blank first or last line is removed.
     * E.g. "\n   |a\n  b\n" gives "a\n  b".
     */
    @JvmStatic
    fun trimMargin(s: String): String {
        if (StringUtils.isBlank("|")) {
            throw IllegalArgumentException("marginPrefix must be non-blank string.")
        }
        val lines: List<String> = s.lines()
        val length = s.length
        val lastIndex = lines.size - 1
        val result = ArrayList<String>()
        var index = 0
        for (line in lines) {
            val nextIndex = index + 1
            if (index < 0) {
                throw ArithmeticException("Index overflow has happened.")
            }
            var current: String? = line
            var stripped: String? = null
            // Middle lines always take this branch, blank ones included; a blank line has no "|"
            // and is kept unchanged.
            if (index != 0 && index != lastIndex || !StringUtils.isBlank(line)) {
                val lineLength = line.length
                var firstNonWhitespace = 0
                while (true) {
                    if (firstNonWhitespace >= lineLength) {
                        firstNonWhitespace = -1
                        break
                    }
                    if (!line[firstNonWhitespace].isWhitespace()) {
                        break
                    }
                    firstNonWhitespace++
                }
                if (firstNonWhitespace != -1 && StringUtils.startsWithAt(firstNonWhitespace, line, "|", false)) {
                    stripped = line.substring("|".length + firstNonWhitespace)
                }
                if (stripped != null) {
                    current = stripped
                }
            } else {
                current = stripped
            }
            if (current != null) {
                result.add(current)
            }
            index = nextIndex
        }
        val builder = StringBuilder(length)
        result.joinTo(builder, "\n")
        return builder.toString()
    }

    /**
     * Channels exist only from API 26, so older versions, or a null context or manager, do
     * nothing. The primary channel gets its sound and attributes before createNotificationChannel,
     * because Android fixes a channel's sound once it is created. The other two channels are
     * registered with no sound set here.
     */
    @JvmStatic
    fun createNotificationChannels(context: Context?) {
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        if (notificationManager == null) {
            return
        }
        val primaryChannel = NotificationChannels.buildPrimaryOrdersChannel()
        NotificationChannels.configurePrimaryChannel(primaryChannel)
        NotificationChannels.applyPrimaryChannelDefaults(primaryChannel)
        val alertSoundUri: Uri = getAlertSoundUri(context)
        val alertAudioAttributes = createAlertAudioAttributes()
        primaryChannel.setSound(alertSoundUri, alertAudioAttributes)
        notificationManager.createNotificationChannel(primaryChannel)
        val cancelledChannel = NotificationChannels.buildCancelledOrdersChannel()
        NotificationChannels.configureCancelledChannel(cancelledChannel)
        notificationManager.createNotificationChannel(cancelledChannel)
        notificationManager.createNotificationChannel(NotificationChannels.buildFilterStateChannel())
    }

    /**
     * The same alert_01 URI the fallback player uses; a null context falls back to a fixed package
     * name.
     */
    @JvmStatic
    fun getAlertSoundUri(context: Context?): Uri {
        val packageName = if (context != null) context.packageName else "com.example.orders"
        return Uri.parse("android.resource://$packageName/${R.raw.alert_01}")
    }
}
