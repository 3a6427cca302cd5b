/*
 * Collects static helpers in one companion object that Java callers reach as plain static methods:
 * certificate pinning, store-owner URLs, a coroutine completion step, order-alert storage and
 * broadcast, and key-event and edge-effect compatibility. An order alert is written field by field
 * to AppPreferences and then announced by a broadcast limited to this app's package, while
 * clearPendingOrderAlert only lowers the pending flag. Key events enter at dispatchKeyEventCompat,
 * which below API 28 picks an Activity, Dialog or generic path and asks isKeyTracked about keys
 * that no window consumed. Reflected members are looked up on first need and kept in companion
 * fields that every caller shares.
 */
package support

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.Log
import android.util.SparseArray
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.EdgeEffect
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.KeyEventDispatcher
import androidx.core.view.ViewCompat
import androidx.core.widget.EdgeEffectCompat
import bytestrings.Base64Tables
import checks.RangeChecker
import com.melravan.store.R
import com.melravan.store.util.Constant
import jobs.CoroutineUtils
import jobs.FailureResult
import keyevents.ViewKeyTag
import platform.SdkVersionHolder
import prefs.AppPreferences
import reflection.SuppressedAccessor
import scopes.CoroutineScopeHolder
import strings.UrlBuilder
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.X509Certificate
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * Shared compatibility helpers for app code.
 */
abstract class AppHelper {

    abstract fun onFontRequestFailed(errorCode: Int)

    abstract fun onFontRetrieved(typeface: Typeface, fromDiskCache: Boolean)

    companion object {
        // The same preference key is raised by publishOrderAlert and lowered by
        // clearPendingOrderAlert, so both must keep using this constant.
        private const val ORDER_ALERT_PENDING_KEY = "order_alert_pending"
        // Used as the broadcast action, and the intent is also pinned to the app's own package, so
        // only receivers inside this app see it.
        private const val ACTION_SHOW_ORDER_ALERT = "com.melravan.store.action.SHOW_ORDER_ALERT"

        @JvmField
        var methodLookupDone = false

        @JvmField
        var actionBarKeyMethod: Method? = null

        @JvmField
        var fieldLookupDone = false

        @JvmField
        var dialogKeyListenerField: Field? = null

        @JvmStatic
        fun objectsEqual(a: Any?, b: Any?): Boolean = a === b || a == b

        @JvmStatic
        @Throws(NoSuchAlgorithmException::class)
        fun sha256Pin(certificate: X509Certificate): String {
            // The result is "sha256/" followed by the padded base64 of the SHA-256 digest of the
            // key's encoded bytes.
            val builder = StringBuilder("sha256/")
            // For an X.509 certificate, the encoded public key is its DER SubjectPublicKeyInfo, so
            // the pin covers key and algorithm and not the whole certificate.
            val encoded = certificate.publicKey.encoded
            val length = encoded.size
            RangeChecker.checkRange(encoded.size.toLong(), 0, length)
            val copy = encoded.copyOfRange(0, length)
            val digest = MessageDigest.getInstance("SHA-256")
            digest.update(copy, 0, copy.size)
            val hash = digest.digest()

            // Base64-encode the digest with '=' padding.
            val map = Base64Tables.BASE64
            // Each 3 input bytes become 4 output characters, rounded up. A SHA-256 digest has 32
            // bytes, so this gives (32 + 2) / 3 * 4 = 44 characters.
            val out = ByteArray((hash.size + 2) / 3 * 4)
            // The end of the last full 3-byte group. For 32 bytes it is 30, which leaves 2 bytes
            // for the tail.
            val end = hash.size - hash.size % 3
            var i = 0
            var o = 0
            while (i < end) {
                val b0 = hash[i].toInt()
                val b1 = hash[i + 1].toInt()
                val b2 = hash[i + 2].toInt()
                i += 3
                // Each group's 24 bits are cut into four 6-bit indexes into the map. Masking with
                // 0xff first undoes the sign extension of negative bytes.
                out[o] = map[(b0 and 0xff) shr 2]
                out[o + 1] = map[(b0 and 3) shl 4 or ((b1 and 0xff) shr 4)]
                out[o + 2] = map[(b1 and 0xf) shl 2 or ((b2 and 0xff) shr 6)]
                out[o + 3] = map[b2 and 0x3f]
                o += 4
            }
            // The 0, 1 or 2 leftover bytes decide the padding. A 32-byte digest always ends here
            // in case 2 and gets one '='.
            when (hash.size - end) {
                1 -> {
                    val b0 = hash[i].toInt()
                    out[o] = map[(b0 and 0xff) shr 2]
                    out[o + 1] = map[(b0 and 3) shl 4]
                    out[o + 2] = '='.code.toByte()
                    out[o + 3] = '='.code.toByte()
                }
                2 -> {
                    val b0 = hash[i].toInt()
                    val b1 = hash[i + 1].toInt()
                    out[o] = map[(b0 and 0xff) shr 2]
                    out[o + 1] = map[(b0 and 3) shl 4 or ((b1 and 0xff) shr 4)]
                    out[o + 2] = map[(b1 and 0xf) shl 2]
                    out[o + 3] = '='.code.toByte()
                }
            }
            return builder.append(String(out, Charsets.UTF_8)).toString()
        }

        @JvmStatic
        fun getDashboardUrl(): String = storeOwnerUrl("dashboard")

        /** The order list; its path holds "/order/", so finishing it clears the pending alert. */
        @JvmStatic
        fun defaultOrderUrl(): String = storeOwnerUrl("order/list")

        private fun storeOwnerUrl(page: String): String {
            val stored = AppPreferences.getString("main_domain")
            // A blank stored main_domain falls back to the constant, and either value is trimmed
            // before use.
            val configured = (if (isBlank(stored)) Constant.normalizedMainDomain() else stored).trim()
            // A trailing slash is ensured so that the join below lands under the domain. For
            // example, "abc" becomes "abc/" and then gets "public/store-owner/dashboard" appended.
            val base = if (configured.endsWith('/')) configured else "$configured/"
            return UrlBuilder.join(base, "public/store-owner/$page")
        }

        /**
         * Runs the block in place and returns its result, or the suspension marker if it suspended.
         */
        @JvmStatic
        fun executeSuspending(
            coroutine: CoroutineScopeHolder,
            receiver: CoroutineScopeHolder,
            block: (Any?, Any?) -> Any?
        ): Any? {
            // A thrown error becomes a FailureResult value, so it goes through tryComplete like a
            // normal result instead of leaving this method directly.
            val result: Any? = try {
                block.invoke(receiver, coroutine)
            } catch (error: Throwable) {
                FailureResult(error, false)
            }
            // If the block suspended, the marker is returned unchanged and completion is left to
            // the resumed coroutine.
            var outcome: Any? = COROUTINE_SUSPENDED
            if (result !== outcome) {
                val state = coroutine.tryComplete(result)
                // When tryComplete reports the completing marker, the method also returns
                // COROUTINE_SUSPENDED. Only a settled state is unwrapped, and a failed state
                // rethrows its cause.
                if (state !== CoroutineUtils.completingMarker) {
                    if (state is FailureResult) {
                        throw state.cause
                    }
                    outcome = CoroutineUtils.unboxState(state)
                }
            }
            return outcome
        }

        @JvmStatic
        fun firstNonBlank(values: Map<String, String?>, vararg keys: String?): String {
            for (key in keys) {
                if (key != null) {
                    val value = values[key]
                    if (!value.isNullOrBlank()) {
                        return value.trim()
                    }
                }
            }
            return ""
        }

        @JvmStatic
        fun publishOrderAlert(
            context: Context,
            orderId: String?,
            uniqueOrderId: String?,
            title: String?,
            message: String?,
            customer: String?,
            phone: String?,
            store: String?,
            total: String?,
            payment: String?,
            deliveryType: String?,
            address: String?,
            items: String?,
            url: String?,
            source: String
        ) {
            // The pending flag is raised before the detail fields are written, and all the values
            // stay stored even if the broadcast below fails.
            AppPreferences.putBoolean(ORDER_ALERT_PENDING_KEY, true)
            // A null argument is stored as an empty string, so readers never meet a missing field.
            AppPreferences.putString("order_alert_order_id", trimOrEmpty(orderId))
            AppPreferences.putString("order_alert_unique_order_id", trimOrEmpty(uniqueOrderId))
            AppPreferences.putString("order_alert_title", trimOrEmpty(title))
            AppPreferences.putString("order_alert_message", trimOrEmpty(message))
            AppPreferences.putString("order_alert_customer", trimOrEmpty(customer))
            AppPreferences.putString("order_alert_phone", trimOrEmpty(phone))
            AppPreferences.putString("order_alert_store", trimOrEmpty(store))
            AppPreferences.putString("order_alert_total", trimOrEmpty(total))
            AppPreferences.putString("order_alert_payment", trimOrEmpty(payment))
            AppPreferences.putString("order_alert_delivery_type", trimOrEmpty(deliveryType))
            AppPreferences.putString("order_alert_address", trimOrEmpty(address))
            AppPreferences.putString("order_alert_items", trimOrEmpty(items))
            AppPreferences.putString("order_alert_url", trimOrEmpty(url))
            AppPreferences.putString("order_alert_source", source.trim())
            // Stored as epoch milliseconds in decimal text.
            AppPreferences.putString("order_alert_received_at", System.currentTimeMillis().toString())

            val intent = Intent(ACTION_SHOW_ORDER_ALERT).setPackage(context.packageName)
            intent.putExtra("source", source.trim())
            // A failed send is logged as a warning and not rethrown, so the caller goes on with
            // the alert already saved.
            runCatching {
                context.applicationContext.sendBroadcast(intent)
                Log.d("OrderAlertPresentation", "published in-app order alert, orderId=$orderId, uniqueOrderId=$uniqueOrderId, source=$source")
            }.onFailure {
                Log.w("OrderAlertPresentation", "Unable to broadcast in-app order alert", it)
            }
        }

        @JvmStatic
        fun clearPendingOrderAlert(context: Context?) {
            // A null context makes the call do nothing and leaves the pending flag as it was.
            if (context == null) return
            // An AppPreferences is built from the application context before the static write on
            // the next line.
            AppPreferences(context.applicationContext)
            AppPreferences.putBoolean(ORDER_ALERT_PENDING_KEY, false)
        }

        @JvmStatic
        fun isBlank(value: String?): Boolean = value.isNullOrBlank()

        @JvmStatic
        fun trimOrEmpty(value: String?): String = value?.trim().orEmpty()

        @JvmStatic
        fun appendDetail(target: StringBuilder, label: String?, value: String?) {
            // Null or blank values add nothing, and no separator is written for them either.
            if (isBlank(value)) return
            // A newline goes only between entries, so building "Total : 12" and then "Phone : 5"
            // gives two lines with no leading or trailing break.
            if (target.isNotEmpty()) target.append('\n')
            target.append(label).append(" : ").append(value!!.trim())
        }

        @JvmStatic
        fun isKeyTracked(view: View, event: KeyEvent): Boolean {
            // On API 28 and later this tracking is skipped, and dispatchKeyEventCompat hands those
            // versions straight to superDispatchKeyEvent.
            if (Build.VERSION.SDK_INT >= 28) {
                return false
            }

            // The per-view state lives in a view tag and is created empty on first use.
            var tag = view.getTag(R.id.tag_unhandled_key_event_manager) as ViewKeyTag?
            if (tag == null) {
                tag = ViewKeyTag()
                tag.primary = null
                tag.keyTargets = null
                tag.lastEvent = null
                view.setTag(R.id.tag_unhandled_key_event_manager, tag)
            }
            val lastEvent = tag.lastEvent
            // The same event object is seen twice when it is re-dispatched, and the second pass
            // reports it as untracked.
            if (lastEvent != null && lastEvent.get() === event) {
                return false
            }
            tag.lastEvent = WeakReference(event)
            if (tag.keyTargets == null) {
                tag.keyTargets = SparseArray()
            }
            val targets = tag.keyTargets ?: return false
            var itemRef: WeakReference<*>? = null
            // On key up the entry for that key code is taken out of the map, so the down/up pair
            // is answered only once.
            if (event.action == KeyEvent.ACTION_UP) {
                val index = targets.indexOfKey(event.keyCode)
                if (index >= 0) {
                    itemRef = targets.valueAt(index) as WeakReference<*>?
                    targets.removeAt(index)
                }
            }
            if (itemRef == null) {
                itemRef = targets.get(event.keyCode) as WeakReference<*>?
            }

            var found = false
            if (itemRef != null) {
                val itemView = itemRef.get() as View?
                if (itemView != null && itemView.isAttachedToWindow) {
                    val states = itemView.getTag(R.id.tag_unhandled_key_listeners) as ArrayList<*>?
                    if (states != null) {
                        var last = states.size - 1
                        // The newest listener is told first; the first that handles the key ends it.
                        while (last >= 0 && !(states[last] as ViewCompat.OnUnhandledKeyEventListenerCompat).onUnhandledKeyEvent(itemView, event)) {
                            last--
                        }
                    }
                }
                // The result is true whenever an entry existed for the key, even if its view was
                // detached or no listener handled the event.
                found = true
            }
            return found
        }

        @JvmStatic
        fun dispatchKeyEventCompat(
            compat: KeyEventDispatcher.Component?,
            decorView: View?,
            callback: Window.Callback?,
            event: KeyEvent
        ): Boolean {
            // Without a component nothing can dispatch, so the key is reported as unhandled.
            if (compat == null) return false

            if (Build.VERSION.SDK_INT >= 28) {
                return compat.superDispatchKeyEvent(event)
            }

            // Activities get their own order: user interaction, then the action-bar menu key, then
            // the window, then tracked keys, then the default dispatch.
            if (callback is Activity) {
                return dispatchForActivity(compat, decorView, callback, event)
            }

            if (callback is Dialog) {
                // The Dialog's private key listener is read by reflection once. A
                // NoSuchFieldException leaves the field null, and after that the listener is
                // simply skipped.
                if (!fieldLookupDone) {
                    try {
                        dialogKeyListenerField = Dialog::class.java.getDeclaredField("mOnKeyListener")
                            .apply { isAccessible = true }
                    } catch (e: NoSuchFieldException) {
                    }
                    fieldLookupDone = true
                }
                val listener = dialogKeyListenerField?.let { field ->
                    try {
                        field.get(callback) as DialogInterface.OnKeyListener?
                    } catch (e: IllegalAccessException) {
                        null
                    }
                }
                // The dialog's own key listener is asked before the window, which keeps the order
                // of the platform's Dialog.dispatchKeyEvent.
                if (listener != null && listener.onKey(callback, event.keyCode, event)) {
                    return true
                }
                val window = callback.window!!
                if (window.superDispatchKeyEvent(event)) {
                    return true
                }
                val decor = window.decorView
                return if (isKeyTracked(decor, event)) {
                    true
                } else {
                    // If neither the window nor a tracked view took the key, it goes to the dialog
                    // as a KeyEvent.Callback, using the decor view's dispatcher state when one
                    // exists.
                    event.dispatch(callback, decor?.keyDispatcherState, callback)
                }
            }

            // Callbacks that are neither Activity nor Dialog only get the tracked-key check on the
            // given decor view, then the component's own dispatch.
            if (decorView != null && isKeyTracked(decorView, event)) {
                return true
            }
            return compat.superDispatchKeyEvent(event)
        }

        private fun dispatchForActivity(
            compat: KeyEventDispatcher.Component,
            decorView: View?,
            activity: Activity,
            event: KeyEvent
        ): Boolean {
            // Called before any handling, so every key counts as user interaction even if nothing
            // consumes it.
            activity.onUserInteraction()
            val window = activity.window!!
            if (window.hasFeature(Window.FEATURE_ACTION_BAR)) {
                val actionBar = activity.actionBar
                // Only the menu key is offered to the action bar. A null result, an access error
                // or an exception inside the method all count as unhandled.
                if (event.keyCode == KeyEvent.KEYCODE_MENU && actionBar != null) {
                    if (!methodLookupDone) {
                        try {
                            actionBarKeyMethod = actionBar.javaClass.getMethod("onMenuKeyEvent", KeyEvent::class.java)
                        } catch (e: NoSuchMethodException) {
                        }
                        methodLookupDone = true
                    }
                    val method = actionBarKeyMethod
                    if (method != null) {
                        var handled = false
                        try {
                            val result = method.invoke(actionBar, event)
                            if (result != null) {
                                handled = result as Boolean
                            }
                        } catch (e: IllegalAccessException) {
                        } catch (e: InvocationTargetException) {
                        }
                        if (handled) return true
                    }
                }
            }
            if (window.superDispatchKeyEvent(event)) {
                return true
            }
            val decor = window.decorView
            return if (isKeyTracked(decor, event)) {
                true
            } else {
                event.dispatch(activity, decor?.keyDispatcherState, activity)
            }
        }

        @JvmStatic
        fun onPullDistance(effect: EdgeEffect, deltaDistance: Float, displacement: Float): Float {
            // From API 31 the effect reports how much of the pull it used. Older versions apply
            // the pull and return the full delta as if all of it was consumed.
            return if (Build.VERSION.SDK_INT >= 31) {
                effect.onPullDistance(deltaDistance, displacement)
            } else {
                EdgeEffectCompat.onPull(effect, deltaDistance, displacement)
                deltaDistance
            }
        }

        @JvmStatic
        fun getEdgeDistance(effect: EdgeEffect): Float {
            return if (Build.VERSION.SDK_INT >= 31) {
                effect.distance
            } else {
                // Before API 31 there is no stretch distance to read, so 0 is returned.
                0f
            }
        }

        @JvmStatic
        fun addSuppressed(primary: Throwable, suppressed: Throwable) {
            // Suppressing an exception in itself is skipped, because Throwable.addSuppressed
            // rejects that with IllegalArgumentException.
            if (primary === suppressed) return
            val sdkVersion = SdkVersionHolder.sdkVersion
            // Below API 19 the suppression goes through the accessor's reflected method, and if
            // that method is null it is dropped. An unknown (null) SDK version takes the direct
            // call.
            if (sdkVersion != null && sdkVersion < 19) {
                SuppressedAccessor.addSuppressedMethod?.invoke(primary, suppressed)
                return
            }
            primary.addSuppressed(suppressed)
        }

        @JvmStatic
        fun loadDrawable(context: Context, resId: Int): Drawable? {
            return AppCompatResources.getDrawable(context, resId)
        }
    }
}
