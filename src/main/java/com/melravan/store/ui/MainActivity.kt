/*
 * Hosts one WebView that shows the store's web dashboard, and connects it to a JavaScript bridge,
 * URL and chrome clients, pull-to-refresh, and a fragment container that swaps in print settings.
 * The first URL comes from the launch intent or a default login page. Later intents reload the
 * WebView, or wait in pendingUrl until onCreate reads it. Each resume refreshes the push token,
 * registers the device with the backend unless the stored registration context matches, listens
 * for order-alert broadcasts and checks for an immediate in-app update. Pending order alerts are
 * read from preferences, and activity results finish the file chooser, update and image upload
 * flows.
 */
package com.melravan.store.ui

import app.alert.OrderAlerts
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentContainerView
import api.ApiService
import app.printer.MainRefreshListener
import app.printer.PrintSettingsFragment
import app.printer.UrlWebViewClient
import app.printer.WebDashboardChromeClient
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.ActivityResult
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.FirebaseApp
import com.melravan.store.R
import com.melravan.store.Service.FirebaseMessageService
import com.melravan.store.web.WebAppInterface
import com.melravan.store.web.WebViewSecurityPolicy
import messaging.FirebaseBootstrap
import model.OrderAlertPayload
import network.ApiClient
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import prefs.AppPreferences
import printing.PrinterSettingsOpener
import push.PushRegistrationCallback
import support.AppHelper
import upload.ImageUploadCallback
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.UUID

class MainActivity : AppCompatActivity(), PrinterSettingsOpener {
    /**
     * The receiver ignores the intent's contents. Each broadcast only re-runs tryHandleOrderAlert,
     * which reads the pending alert from preferences and does nothing unless the activity is
     * resumed.
     */
    val orderAlertReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            tryHandleOrderAlert("broadcast")
        }
    }
    /**
     * Lets onResume register the receiver once and onPause unregister only what was registered.
     * onPause resets it even when unregistering throws.
     */
    var orderAlertReceiverRegistered = false
    /**
     * Set to true just before the WebView reloads after back closes the print settings, and
     * cleared in onDestroy.
     */
    @JvmField
    var reloadPending = false
    var appUpdateManager: AppUpdateManager? = null
    /**
     * Built from the looper of the thread that constructs the activity. The !! throws if that
     * thread has no looper.
     */
    val mainHandler = Handler(Looper.myLooper()!!)
    @JvmField
    var splashImage: ImageView? = null

    /**
     * True between onResume and onPause. tryHandleOrderAlert refuses to act while it is false, so
     * alerts that arrive in the background stay pending in preferences.
     */
    @JvmField
    var resumed = false

    @JvmField
    var webView: WebView? = null

    @JvmField
    var progressBar: ProgressBar? = null

    /**
     * Holds a trusted URL from onNewIntent when no WebView exists yet. onCreate loads it instead
     * of the intent URL, then clears it.
     */
    var pendingUrl: String? = null

    @JvmField
    var swipeRefresh: CustomSwipeToRefresh? = null

    var webAppInterface: WebAppInterface? = null

    /**
     * The WebView's pending file-chooser callback. deliverFileChooserResult answers it and clears
     * it, so a second delivery finds null and does nothing.
     */
    @JvmField
    var fileChooserCallback: ValueCallback<Array<Uri>>? = null

    @JvmField
    var lastEventTime = 0L

    /**
     * Fallback chooser result. If the picker returns OK but no URIs can be parsed,
     * onActivityResult delivers this URI instead.
     */
    @JvmField
    var pendingImageUri: Uri? = null

    /**
     * Kept with geolocationOrigin while location permission request 5031 is outstanding.
     * onRequestPermissionsResult answers that origin and clears both fields.
     */
    @JvmField
    var geolocationCallback: GeolocationPermissions.Callback? = null

    @JvmField
    var geolocationOrigin: String? = null

    companion object {
        @JvmField
        var requestCounter = 0
        @JvmField
        var fragmentContainer: FragmentContainerView? = null
        /**
         * The new-order dialog built in onResume. Dismissing it stops the alert audio.
         */
        @JvmField
        var activeDialog: AlertDialog? = null

        /**
         * Shared by every instance. onCreate sets it, and the static register methods fill it if
         * it is still null.
         */
        @JvmField
        var apiClient: ApiService? = null
        @JvmField
        var firebaseApp: FirebaseApp? = null

        /**
         * Mirrors OrderAlerts.isPlaying() as of the last start done in tryHandleOrderAlert.
         * stopOrderAlertAudio sets it back to false.
         */
        @JvmField
        var orderAlertPlaying = false
        @JvmField
        var pushBootstrapDone = false

        // Trusted popup URLs load in place, others open externally when allowed or are blocked.
        @JvmStatic
        fun openPopupUrl(activity: MainActivity, view: WebView, url: String?) {
            // A null or blank URL is dropped without a log line.
            if (!isBlank(url)) {
                if (WebViewSecurityPolicy.isTrustedMelravanUrl(url)) {
                    view.loadUrl(url!!)
                } else if (WebViewSecurityPolicy.shouldOpenExternally(activity, url)) {
                    try {
                        // startActivity can throw ActivityNotFoundException when no app handles
                        // the URL. The catch logs it and leaves the WebView on its current page.
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: Throwable) {
                        Log.w("MainActivity", "Unable to open trusted external popup URL", e)
                    }
                } else {
                    Log.w("MainActivity", "Blocked popup/window URL from WebView: $url")
                }
            }
        }

        @JvmStatic
        fun resolveInitialUrl(intent: Intent?, activityCreated: Boolean): String {
            var resolvedUrl: String? = null
            try {
                // Extras and data are read inside the try. Any exception keeps whatever
                // resolvedUrl held so far and falls through to the default rules below.
                intent?.extras?.let { bundle ->
                    Log.d("MainActivity", "resolveTrustedInitialUrl extras=$bundle")
                    if (bundle.containsKey("URL")) {
                        resolvedUrl = bundle.getString("URL")
                    }
                }

                // The data string, for example a deep link, is used only when the extra is missing
                // or blank.
                if (isBlank(resolvedUrl) && intent?.data != null) {
                    resolvedUrl = intent.dataString
                }
            } catch (e: Throwable) {
                Log.w("MainActivity", "Unable to resolve URL from intent", e)
            }

            val defaultUrl = "https://shop.example/public/auth/login"
            // Only a missing URL returns empty. A URL that is present but fails the trust check
            // falls to the default URL below, even for onNewIntent.
            if (isBlank(resolvedUrl)) {
                if (!activityCreated) {
                    return ""
                }
                resolvedUrl = "https://shop.example/public/auth/login"
            }

            val trustedUrl: String? = WebViewSecurityPolicy.trustedInitialUrl(resolvedUrl)
            return if (!isBlank(trustedUrl)) trustedUrl!! else defaultUrl
        }

        @JvmStatic
        fun isBlank(value: String?): Boolean = value == null || value.trim { it <= ' ' }.isEmpty()


        @JvmStatic
        fun resolveAcceptType(params: WebChromeClient.FileChooserParams?): String {
            val acceptTypes = params?.acceptTypes
            if (acceptTypes.isNullOrEmpty()) {
                return "*/*"
            }

            var resolved = ""
            for (rawType in acceptTypes) {
                if (isBlank(rawType)) {
                    continue
                }

                var type = rawType.trim { it <= ' ' }.lowercase(Locale.getDefault())
                // Example: "image/png, image/jpeg" splits into "image/png" and " image/jpeg", and
                // only the first, trimmed, is kept. The rest of one entry's list is never
                // compared.
                if (type.contains(",")) {
                    type = type.split(",").firstOrNull { !isBlank(it) }
                        ?.trim { it <= ' ' }?.lowercase(Locale.getDefault()) ?: type
                }

                if (resolved.isEmpty()) {
                    resolved = type
                } else if (resolved != type) {
                    return "*/*"
                }
            }

            return resolved.ifEmpty { "*/*" }
        }

        @JvmStatic
        fun registerPushToken(context: Context?, source: String?) {
            try {
                // The new AppPreferences instance is discarded. Only the static reads below use
                // stored values, and a null context skips the construction.
                context?.let { AppPreferences(it) }
                val fcmToken = AppPreferences.getString("fcm_token")
                val authToken = AppPreferences.getString("auth_token")
                val userId = AppPreferences.getString("UserId")

                if (isBlank(fcmToken)) {
                    Log.d("MainActivity", "registerPushTokenIfPossible skipped: missing FCM token, source=$source")
                    // A source that already carries the "-missing-token-refresh" marker does not
                    // request yet another refresh.
                    if (context != null && source?.contains("missing-token-refresh") != true) {
                        // Ask for a fresh token so registration is retried once it arrives
                        FirebaseBootstrap.refreshToken(context.applicationContext, "$source-missing-token-refresh")
                    }
                    return
                }

                // Without an auth token the device is registered as a guest
                if (isBlank(authToken)) {
                    Log.d("MainActivity", "registerPushTokenIfPossible: no API auth token yet; registering guest context, source=$source")
                    registerGuestPushToken(context, source)
                    return
                }

                val deviceId = AppPreferences.getDeviceId(context)
                val deviceName = AppPreferences.getDeviceName(context)
                // Example: a 20-char token keeps its last 12 chars (indexes 8 to 19). A token of
                // 12 chars or fewer is used whole.
                val tokenTail = if (fcmToken!!.length > 12) fcmToken.substring(fcmToken.length - 12) else fcmToken
                // Example: user "u42", device "counter-tab" and tail "a1b2c3d4e5f6" give
                // "u42|counter-tab|a1b2c3d4e5f6". A new user, a renamed device or a rotated token
                // changes it and forces a new registration.
                val registrationContext = "$userId|$deviceName|$tokenTail"
                // Skip when this user/device/token combination was already registered
                val previousContext = AppPreferences.getString("push_registered_context")
                if (registrationContext == previousContext) {
                    Log.d("MainActivity", "registerPushTokenIfPossible skipped: already registered for same user/token, source=$source")
                    return
                }

                if (apiClient == null) apiClient = ApiClient.getInstance().getService()
                // The prefix check ignores case. "bearer abc" is sent as is, while "abc" becomes
                // "Bearer abc".
                val auth = if (authToken!!.lowercase().startsWith("bearer ")) authToken else "Bearer $authToken"
                // The FCM token fills four arguments, and the platform tag, device id and device
                // name each appear twice. The callback gets 0 for this signed-in path (the guest
                // path passes 1), along with the source and the context.
                apiClient!!.registerDevice(
                    auth,
                    "android-store-webview",
                    deviceId,
                    deviceName,
                    fcmToken,
                    fcmToken,
                    fcmToken,
                    fcmToken,
                    "android-store-webview",
                    deviceId,
                    deviceName,
                    true
                ).enqueue(PushRegistrationCallback(0, source, registrationContext))
            } catch (e: Throwable) {
                Log.e("MainActivity", "registerPushTokenIfPossible crashed, source=$source", e)
            }
        }

        @JvmStatic
        fun registerGuestPushToken(context: Context?, source: String?) {
            try {
                context?.let { AppPreferences(it) }
                val fcmToken = AppPreferences.getString("fcm_token")
                if (isBlank(fcmToken)) {
                    Log.d("MainActivity", "registerGuestPushTokenIfPossible skipped: missing FCM token, source=$source")
                    if (context != null && source?.contains("guest-missing-token-refresh") != true) {
                        FirebaseBootstrap.refreshToken(context.applicationContext, "$source-guest-missing-token-refresh")
                    }
                    return
                }

                val deviceId = AppPreferences.getDeviceId(context)
                val deviceName = AppPreferences.getDeviceName(context)
                val tokenTail = if (fcmToken!!.length > 12) fcmToken.substring(fcmToken.length - 12) else fcmToken
                val registrationContext = "$deviceName|$tokenTail"
                if (registrationContext == AppPreferences.getString("push_guest_registered_context")) {
                    Log.d("MainActivity", "registerGuestPushTokenIfPossible skipped: already registered guest context, source=$source")
                    return
                }

                if (apiClient == null) apiClient = ApiClient.getInstance().getService()
                apiClient!!.registerGuestDevice(
                    "android-store-webview",
                    deviceId,
                    deviceName,
                    fcmToken,
                    fcmToken,
                    fcmToken,
                    fcmToken,
                    "android-store-webview",
                    deviceId,
                    deviceName,
                    true
                ).enqueue(PushRegistrationCallback(1, source, registrationContext))
            } catch (e: Throwable) {
                Log.e("MainActivity", "registerGuestPushTokenIfPossible crashed, source=$source", e)
            }
        }

        @JvmStatic
        fun stopOrderAlertAudio(source: String) {
            try {
                OrderAlerts.stopAlert()
                AppPreferences.putBoolean("sms_token", false)
                orderAlertPlaying = false
                Log.d("MainActivity", "order alert audio stopped by user/app navigation, source=$source")
            } catch (e: Throwable) {
                Log.w("MainActivity", "Unable to stop order alert audio, source=$source", e)
            }
        }
    }

    /**
     * A null result reports a cancel to the page. Clearing the callback afterwards stops a later
     * call, such as the one in onDestroy, from answering it twice.
     */
    fun deliverFileChooserResult(results: Array<Uri>?) {
        fileChooserCallback?.onReceiveValue(results)
        fileChooserCallback = null
        pendingImageUri = null
    }

    /**
     * Back first closes visible print settings and reloads the WebView. Next it walks the WebView
     * history, and with no history left it finishes. fragmentContainer is a companion field, so it
     * refers to the container found by the most recent onCreate.
     */
    override fun onBackPressed() {
        when {
            fragmentContainer != null && fragmentContainer?.visibility == View.VISIBLE -> {
                fragmentContainer?.visibility = View.GONE
                webView!!.visibility = View.VISIBLE
                reloadPending = true
                webView!!.reload()
            }
            webView != null && webView?.visibility == View.VISIBLE -> if (webView!!.canGoBack()) {
                webView!!.goBack()
            } else {
                finish()
            }
            else -> super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Apply system bar insets
        val root = findViewById<View>(R.id.topRoot)
        if (root != null) {
            // Padding equal to the system bar insets keeps content clear of the status and
            // navigation bars. Returning insets unconsumed lets child views see them too.
            ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
                insets
            }
        }
        AppPreferences(this)
        apiClient = ApiClient.getInstance().getService()

        // Check for app update
        appUpdateManager = AppUpdateManagerFactory.create(this)
        // Initialize views
        fragmentContainer = findViewById(R.id.fragment_container)
        progressBar = findViewById(R.id.progress_bar)
        splashImage = findViewById(R.id.loading_splash_image)
        swipeRefresh = findViewById(R.id.swipe_refresh)
        // Ensure initial toggle
        fragmentContainer?.visibility = View.GONE
        progressBar?.visibility = View.VISIBLE
        swipeRefresh?.setOnRefreshListener(MainRefreshListener(this))

        // A Firebase setup failure is only logged, and the WebView still loads.
        try {
            FirebaseBootstrap(applicationContext)
            FirebaseBootstrap.refreshToken(applicationContext, "main-activity-before-webview-load")
        } catch (e: Throwable) {
            Log.e("MainActivity", "Firebase bootstrap skipped", e)
        }

        webView = findViewById(R.id.webView)
        // With multiple windows supported, window.open and target=_blank calls go to the chrome
        // client's onCreateWindow instead of replacing the current page.
        webView!!.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            setGeolocationEnabled(true)
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
        }
        webAppInterface = WebAppInterface(this, webView, this)
        // The bridge is exposed to page JavaScript as window.Android. Only its
        // @JavascriptInterface methods can be called.
        webView!!.addJavascriptInterface(webAppInterface!!, "Android")
        webView!!.webViewClient = UrlWebViewClient(this, this)
        webView!!.webChromeClient = WebDashboardChromeClient(this)
        // pendingUrl wins when onNewIntent stored one before the WebView existed. It is cleared
        // right after use.
        webView!!.loadUrl(pendingUrl ?: resolveInitialUrl(intent, true))
        pendingUrl = null

        // Registration runs on a named background thread, off the UI thread. The API call itself
        // is enqueued asynchronously.
        Thread({ registerPushToken(applicationContext, "main-activity-push-bootstrap") }, "app-push-bootstrap").start()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this newest intent. When no URL results, the page stays
        // put and any alert audio keeps playing.
        setIntent(intent)
        // Notification/deeplink URLs are only accepted from trusted hosts.
        val url = resolveInitialUrl(intent, false)
        if (isBlank(url)) {
            Log.d("MainActivity", "onNewIntent ignored: no trusted URL extra/data")
            return
        }
        Log.d("MainActivity", "onNewIntent loading trusted URL: $url")
        if (webView != null) {
            // Audio stops only when a URL is actually loaded.
            stopOrderAlertAudio("main-activity-new-intent")
            webView!!.loadUrl(url)
        } else {
            pendingUrl = url
        }
    }

    override fun onPause() {
        super.onPause()
        resumed = false
        // The receiver is only registered while resumed. Broadcasts sent while paused are missed,
        // but the alert stays in preferences for the next onResume.
        if (orderAlertReceiverRegistered) {
            try {
                unregisterReceiver(orderAlertReceiver)
            } catch (e: Throwable) {
                Log.w("MainActivity", "Unable to unregister order alert receiver", e)
            } finally {
                orderAlertReceiverRegistered = false
            }
        }
    }

    override fun onResume() {
        super.onResume()
        resumed = true

        // Runs on every resume. registerPushToken returns early without a request when the stored
        // context is unchanged.
        try {
            FirebaseBootstrap.refreshToken(applicationContext, "main-activity-on-resume")
            registerPushToken(applicationContext, "main-activity-on-resume")
        } catch (e: Throwable) {
            Log.w("MainActivity", "Push resume refresh skipped", e)
        }

        if (!orderAlertReceiverRegistered) {
            val filter = IntentFilter("com.melravan.store.action.SHOW_ORDER_ALERT")
            try {
                // From API 33, RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this
                // app. Older versions register without the flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(
                        orderAlertReceiver,
                        filter,
                        Context.RECEIVER_NOT_EXPORTED
                    )
                } else {
                    registerReceiver(orderAlertReceiver, filter)
                }
                orderAlertReceiverRegistered = true
            } catch (e: Throwable) {
                Log.w("MainActivity", "Unable to register order alert receiver", e)
            }
        }

        // Example: audio is playing but "order_alert_pending" is false, so the dialog opens. If a
        // pending payload exists, tryHandleOrderAlert handles it and no dialog appears.
        if (!tryHandleOrderAlert("resume") && OrderAlerts.isPlaying()) {
            activeDialog = AlertDialog.Builder(this)
                .setTitle(R.string.new_order_title)
                .setMessage(R.string.new_order_message)
                .setPositiveButton(R.string.okay) { dialog, _ -> dialog.dismiss() }
                .create()
            // Any dismissal, by the button or otherwise, stops the alert audio.
            activeDialog!!.setOnDismissListener { stopOrderAlertAudio("order-alert-dialog-dismiss") }
            try {
                // Not shown while finishing or already showing. Errors from show() are ignored.
                if (activeDialog != null && !activeDialog!!.isShowing && !isFinishing) {
                    activeDialog!!.show()
                }
            } catch (_: Throwable) {
            }
        }
        Log.d("MainActivity", "onResume: canonical resume completed")

        // Check for in-app updates
        appUpdateManager?.let { updateManager ->
            updateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                ) {
                    // The result of an immediate update arrives in onActivityResult with request
                    // code 105.
                    updateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, 105)
                }
            }
        }
    }

    /**
     * Returns true when the activity is resumed and not finishing, and preferences hold a pending
     * alert with an order id or unique id. It restarts the audio when it is not playing. This
     * method never clears "order_alert_pending", so every later resume or broadcast handles the
     * same alert again until something else clears it.
     */
    fun tryHandleOrderAlert(source: String): Boolean {
        if (!resumed || isFinishing) return false

        val app = applicationContext
        AppPreferences(app)
        var payload: OrderAlertPayload? = null
        if (AppPreferences.getBoolean("order_alert_pending")) {
            val orderId = AppPreferences.getString("order_alert_order_id")
            val uniqueOrderId = AppPreferences.getString("order_alert_unique_order_id")
            // If the pending flag is set but both ids are blank, no payload is built and the
            // method returns false.
            if (!AppHelper.isBlank(orderId) || !AppHelper.isBlank(uniqueOrderId)) {
                payload = OrderAlertPayload(
                    orderId,
                    uniqueOrderId,
                    AppPreferences.getString("order_alert_received_at")
                )
            }
        }

        if (payload == null) return false

        if (!OrderAlerts.isPlaying()) {
            val audioTrigger = "$source-audio-recover"
            // Prefer the unique order id, then the order id, then the receive time
            val authoritativeOrderId = when {
                !isBlank(payload.uniqueOrderId) -> payload.uniqueOrderId
                !isBlank(payload.orderId) -> payload.orderId
                else -> payload.receivedAt
            }
            try {
                if (!isBlank(authoritativeOrderId)) {
                    // The trimmed id is stored under "order_id" before playback starts.
                    AppPreferences.putString("order_id", authoritativeOrderId!!.trim())
                }
                OrderAlerts.playOrderAlert(
                    app,
                    authoritativeOrderId,
                    "rich-in-app-alert-autostart-$audioTrigger"
                )
                // Shares the current player with FirebaseMessageService and records the real
                // playing state in the flag and in "sms_token".
                FirebaseMessageService.alertPlayer = OrderAlerts.currentPlayer()
                orderAlertPlaying = OrderAlerts.isPlaying()
                AppPreferences.putBoolean("sms_token", orderAlertPlaying)
                Log.d("MainActivity", "rich in-app order alert audio autostart, source=$audioTrigger, orderId=${payload.orderId}, uniqueOrderId=${payload.uniqueOrderId}, playing=$orderAlertPlaying")
            } catch (e: Throwable) {
                Log.w("MainActivity", "Unable to auto-start rich in-app order alert audio, source=$audioTrigger", e)
            }
        }

        Log.d("MainActivity", "rich order alert delegated to web dashboard, source=$source, orderId=${payload.orderId}, uniqueOrderId=${payload.uniqueOrderId}, audioPlaying=${OrderAlerts.isPlaying()}")
        return true
    }

    @Throws(IOException::class)
    fun uploadImage(imageUri: Uri?, itemId: String?, progressIndicator: ProgressDialog) {
        val uri = imageUri ?: throw IOException("Image URI is null")
        val tempFile = File(cacheDir, "upload_${System.currentTimeMillis()}.jpg")

        contentResolver.openInputStream(uri).use { inputStream ->
            tempFile.outputStream().use { output ->
                if (inputStream == null) throw IOException("Unable to open image stream")
                val buffer = ByteArray(8192)
                var read: Int
                while (inputStream.read(buffer).also { read = it } != -1) {
                    output.write(buffer, 0, read)
                }
            }
        }
        val mediaType = "image/*".toMediaTypeOrNull()
        val body = tempFile.asRequestBody(mediaType)
        // Sets the boundary explicitly and sends the same value in the Content-Type argument
        // below, so header and body agree.
        val boundary = UUID.randomUUID().toString()
        val requestBody = MultipartBody.Builder(boundary)
            .setType(MultipartBody.FORM)
            .addFormDataPart("image", "image.jpg", body)
            .build()

        // The auth token is sent as stored, without the Bearer prefix added during push
        // registration.
        apiClient!!.uploadImage("multipart/form-data; boundary=" + requestBody.boundary, AppPreferences.getString("auth_token"), itemId, requestBody)
            .enqueue(ImageUploadCallback(this, 8, progressIndicator, tempFile))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any granted entry allows location. For example, fine denied and coarse granted gives
        // true. An empty result array from a cancelled request gives false. retain=false makes the
        // WebView ask again next time.
        if (requestCode == 5031) {
            var allowed = false
            for (grant in grantResults) {
                allowed = allowed || grant == PackageManager.PERMISSION_GRANTED
            }

            geolocationCallback?.let { callback ->
                geolocationOrigin?.let { origin ->
                    callback.invoke(origin, allowed, false)
                }
            }

            geolocationCallback = null
            geolocationOrigin = null
        }
    }

    // Handle file chooser, in-app update and image picker results
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A result other than OK is delivered as null, which counts as a cancel. An OK with
        // nothing parseable falls back to pendingImageUri. The early return keeps this code away
        // from the update and upload branches.
        if (requestCode == 5032) {
            if (fileChooserCallback != null) {
                var results: Array<Uri>? = null
                if (resultCode == RESULT_OK) {
                    try {
                        results = WebChromeClient.FileChooserParams.parseResult(resultCode, data)
                    } catch (e: Throwable) {
                        Log.w("MainActivity", "Unable to parse WebView file chooser result", e)
                    }
                    if ((results == null || results.isEmpty()) && pendingImageUri != null) {
                        results = arrayOf(pendingImageUri!!)
                    }
                }
                deliverFileChooserResult(results)
            }
            super.onActivityResult(requestCode, resultCode, data)
            return
        }

        if (requestCode == 105) {
            Log.d("MainActivity", "onActivityResult: App REQUEST CODE")
        }
        // OK does nothing. Cancel shows a toast and finishes, so the app is not used without the
        // update. A failed update shows a toast and stays open.
        if (requestCode == 105) {
            when (resultCode) {
                RESULT_OK -> {
                }
                RESULT_CANCELED -> {
                    Toast.makeText(this, "Kindly update this app", Toast.LENGTH_LONG).show()
                    finish()
                }
                ActivityResult.RESULT_IN_APP_UPDATE_FAILED -> Toast.makeText(this, "App download failed.", Toast.LENGTH_LONG).show()
            }
        }
        // Requires a non-null data intent with "ITEM_ID" and a "path" Uri extra. The blocking
        // dialog is shown first, and on success ImageUploadCallback takes it over.
        if (requestCode == 200 && resultCode == RESULT_OK) {
            val progressIndicator = ProgressDialog(this)
            progressIndicator.show()
            progressIndicator.setContentView(R.layout.progress)
            progressIndicator.setCancelable(false)
            progressIndicator.window!!
                .setBackgroundDrawableResource(android.R.color.transparent)
            val itemId = data!!.getStringExtra("ITEM_ID")
            val imageUri = data.getParcelableExtra<Uri>("path")
            try {
                uploadImage(imageUri, itemId, progressIndicator)
            } catch (e: IOException) {
                Log.e("MainActivity", "Image upload preparation failed", e)
                progressIndicator.dismiss()
                Snackbar.make(webView!!, "Unable to read selected image", Snackbar.LENGTH_LONG).show()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /** Shows the print settings over the hidden WebView; back closes them again. */
    override fun openPrinterSettings() {
        // runOnUiThread lets callers on other threads use this method. On the UI thread it runs at
        // once.
        runOnUiThread {
            // replace keeps at most one settings fragment. It is not added to the back stack, so
            // back reaches the first branch of onBackPressed.
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, PrintSettingsFragment())
                .commit()
            fragmentContainer?.visibility = View.VISIBLE
            webView?.visibility = View.GONE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        reloadPending = false
        // Answers any open file chooser with a cancel before the WebView is destroyed.
        deliverFileChooserResult(null)
        webView?.let {
            it.removeAllViews()
            it.destroy()
        }
    }
}
