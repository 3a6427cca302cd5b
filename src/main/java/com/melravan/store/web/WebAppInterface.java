/*
 * Bridges a store WebView's JavaScript to native Android features: picking or shooting item
 * images, persisting login state, push-token registration, the notification service, a Bluetooth
 * printer socket, notification-tone choice and printer settings. Login calls from the page funnel
 * into persistWebLoginPayload. It stores the token and user id in AppPreferences, registers push,
 * then fans out a background task and three delayed main-thread tasks. Image picking runs
 * changeItemImage, then the options dialog, then a camera-permission check, then
 * ImagePickerActivity. The static dialog and itemId fields are shared by every instance, and the
 * context is cast to Activity wherever a dialog, permission or activity result is needed.
 */
package com.melravan.store.web;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.snackbar.Snackbar;
import com.melravan.store.R;
import com.melravan.store.Service.NotificationService;
import com.melravan.store.ui.ImagePickerActivity;
import com.melravan.store.ui.MainActivity;
import com.melravan.store.util.Constant;

import strings.UrlBuilder;

import socket.SocketManager;

import messaging.FirebaseBootstrap;

import prefs.AppPreferences;
import storage.BluetoothConnection;

import printing.PrinterSettingsOpener;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class WebAppInterface
{
    private static final String TAG = "WebAppInterface";
    /**
     * One-shot guard for refreshHomeAfterLogin. It is static, so only the first call in the app
     * process schedules a reload, whichever instance receives it.
     */
    private static volatile boolean homeRefreshAfterLoginTriggered = false;

    /**
     * Static so openImagePicker can dismiss the options dialog built by showImageOptionsDialog.
     * Each new dialog replaces the previous reference.
     */
    public static AlertDialog dialog;
    public WebView webView;
    View customAlertDialog;
    AppPreferences sharePref;
    AlertDialog.Builder builder;
    /**
     * Static copy of the last item id passed to changeItemImage; it is shared across all
     * instances.
     */
    public static String itemId;
    private final Context context;
    private PrinterSettingsOpener openPrinterSettings;

    /**
     * The context is later cast to Activity, so callers of the image, permission and dialog
     * methods must pass an Activity here or those casts throw ClassCastException.
     */
    public WebAppInterface(Context context, WebView webView, PrinterSettingsOpener openPrinterSettings) {
        this.context = context;
        this.webView = webView;
        this.openPrinterSettings = openPrinterSettings;
        sharePref=new AppPreferences(context);
    }

    /**
     * JavascriptInterface methods are invoked on a WebView background thread, so the dialog is
     * built on the UI thread via runOnUiThread.
     */
    @JavascriptInterface
    public void changeItemImage(String itemID)
    {
        itemId=itemID;
        ( (Activity) (context)).runOnUiThread(() ->
        {
            showImageOptionsDialog(itemID);
        });
    }
    /**
     * Prints the WebView's current content through the platform PrintManager, with a custom
     * roll-paper media size and no margins.
     */
    private void createWebPrintJob(WebView webView) {

        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);

        String jobName = context.getString(R.string.app_name) + " Document";

        PrintDocumentAdapter printAdapter =
                webView.createPrintDocumentAdapter(jobName);
        // MediaSize takes width and height in mils (thousandths of an inch), so 2284 by 14000 is
        // roughly 58 mm wide by 14 inches long.
        PrintAttributes.MediaSize mediaSize = new PrintAttributes.MediaSize("COIL", "COIL", 2284, 14000);
        mediaSize.asPortrait();
        PrintAttributes printAttributes = new PrintAttributes.Builder()
                .setMediaSize(mediaSize)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();
        // print() only queues the job, so the status flags logged right after reflect the state at
        // submission, not the final outcome.
        PrintJob test = printManager.print(jobName, printAdapter,
                printAttributes);
        Log.d(TAG, "createWebPrintJob: Completed "+test.isCompleted());
        Log.d(TAG, "createWebPrintJob: Failed"+test.isFailed());
        Log.d(TAG, "createWebPrintJob: Blocked"+test.isBlocked());
    }

    /**
     * Returns true only when a NotificationService entry is found and it is running in the
     * foreground. A started but background instance counts as not running, and so does a null
     * ActivityManager.
     */
    public boolean isNotificationServiceRunning() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            // Integer.MAX_VALUE asks for every running service; on recent Android versions this
            // list holds only the app's own services, which is enough to find NotificationService.
            List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo service : services) {
                if (NotificationService.class.getName().equals(service.service.getClassName())) {
                    if(service.foreground){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Clears only the login keys and the push_registered_context marker. fcm_token, has_socket,
     * device and installation ids stay, and the notification service and socket are left running.
     */
    @JavascriptInterface
    public void logoutStoreOwner()
    {
        AppPreferences.remove("logged_in");
        AppPreferences.remove("auth_token");
        AppPreferences.remove("UserId");
        AppPreferences.remove("push_registered_context");
    }

    /**
     * The argument may be a raw token or a JSON object; persistWebLoginPayload tells them apart.
     */
    @JavascriptInterface
    public void onStoreOwnerLoggedIn(String authPayload)
    {
        persistWebLoginPayload(authPayload, null);
    }

    @JavascriptInterface
    public void onStoreOwnerLoggedInWithToken(String authToken, String userId)
    {
        persistWebLoginPayload(authToken, userId);
    }

    /**
     * Passes a null token, so only the user id is updated and the stored auth_token is left as it
     * was.
     */
    @JavascriptInterface
    public void onWebSessionAuthenticated(String userId)
    {
        persistWebLoginPayload(null, userId);
    }

    /**
     * Returns a JSON string for the page. The same push token appears under push_token, fcm_token
     * and device_token, and each missing value becomes an empty string. Any failure yields "{}".
     */
    @JavascriptInterface
    public String getNativePushContext()
    {
        try
        {
            new AppPreferences(context);
            JSONObject payload = new JSONObject();
            String pushToken = AppPreferences.getString("fcm_token");
            // When no cached token exists, token_available is cleared first and a token is fetched
            // synchronously on the calling bridge thread.
            if (isBlank(pushToken))
            {
                AppPreferences.setBoolean("token_available", false);
                pushToken = FirebaseBootstrap.fetchToken(
                        context.getApplicationContext(),
                        "webview-native-context-missing-token",
                        6500L);
            }
            String deviceId = AppPreferences.getDeviceId(context);
            String installationId = AppPreferences.getInstallationId(context);
            payload.put("native_available", true);
            payload.put("platform", "android-store-webview");
            payload.put("push_token", pushToken == null ? "" : pushToken);
            payload.put("fcm_token", pushToken == null ? "" : pushToken);
            payload.put("device_token", pushToken == null ? "" : pushToken);
            payload.put("device_id", deviceId == null ? "" : deviceId);
            payload.put("installation_id", installationId == null ? "" : installationId);
            payload.put("app_package", context.getPackageName());
            return payload.toString();
        }
        catch (Throwable throwable)
        {
            Log.e(TAG, "getNativePushContext failed", throwable);
            return "{}";
        }
    }

    /**
     * Always fetches through FirebaseBootstrap, even if a token is cached, and returns "" when
     * none is obtained or the fetch throws.
     */
    @JavascriptInterface
    public String refreshNativePushToken()
    {
        try
        {
            new AppPreferences(context);
            String token = FirebaseBootstrap.fetchToken(
                    context.getApplicationContext(),
                    "webview-explicit-refresh",
                    6500L);
            return token != null ? token : "";
        }
        catch (Throwable throwable)
        {
            Log.e(TAG, "refreshNativePushToken failed", throwable);
            return "";
        }
    }

    @JavascriptInterface
    public void refreshHomeAfterLogin(String userId)
    {
        try
        {
            // The flag is set before the null-WebView check, so a call made while webView is null
            // still uses up the one allowed refresh.
            if (homeRefreshAfterLoginTriggered)
            {
                Log.d(TAG, "refreshHomeAfterLogin ignored: already triggered for this app process");
                return;
            }
            homeRefreshAfterLoginTriggered = true;
            Log.d(TAG, "refreshHomeAfterLogin scheduled for user=" + userId);
            View targetView = webView;
            if (targetView == null)
            {
                return;
            }
            // Runs the reload task on the WebView's own thread after a 900 ms delay, letting the
            // current page settle first.
            targetView.postDelayed(new ActionRunnable(this, 0), 900);
        }
        catch (Throwable throwable)
        {
            Log.e(TAG, "refreshHomeAfterLogin failed", throwable);
        }
    }

    /**
     * Shared by all three login entry points. A blank token or user id leaves the stored value
     * untouched, while logged_in is always set to true unless an exception occurs first. A
     * malformed JSON payload throws before anything is stored and is only logged.
     */
    private void persistWebLoginPayload(String authPayload, String userId)
    {
        try
        {
            new AppPreferences(context);
            String normalizedAuthToken = authPayload;
            String normalizedUserId = userId;
            // The first argument is either a raw token or a JSON object with token, user id and socket flag
            if (normalizedAuthToken != null && normalizedAuthToken.trim().startsWith("{"))
            {
                JSONObject payload = new JSONObject(normalizedAuthToken);
                // For example, {"token":"abc","id":"42","has_socket":true} gives token "abc" and
                // user id "42" and stores has_socket true. An object with none of the four token
                // keys gives "", so the old auth_token is kept.
                normalizedAuthToken = firstNonBlank(
                        payload.optString("auth_token", ""),
                        payload.optString("token", ""),
                        payload.optString("access_token", ""),
                        payload.optString("bearer_token", ""));
                normalizedUserId = firstNonBlank(
                        payload.optString("user_id", ""),
                        payload.optString("id", ""),
                        userId);
                // has_socket is written only when the key is present; the stored value is the
                // fallback if the field isn't a boolean.
                if (payload.has("has_socket"))
                {
                    AppPreferences.setBoolean(
                            "has_socket",
                            payload.optBoolean(
                                    "has_socket",
                                    AppPreferences.getBoolean("has_socket")));
                }
            }
            if (!isBlank(normalizedAuthToken))
            {
                AppPreferences.setString("auth_token", normalizedAuthToken);
            }
            if (!isBlank(normalizedUserId))
            {
                AppPreferences.setString("UserId", normalizedUserId);
            }
            // getDeviceId and getInstallationId are called for effect only; their return values
            // are discarded.
            AppPreferences.setBoolean("logged_in", true);
            AppPreferences.getDeviceId(context);
            AppPreferences.getInstallationId(context);
            // Tries to obtain a token synchronously before the first registration attempt. Only
            // the token's presence and length are logged, never its value.
            if (isBlank(AppPreferences.getString("fcm_token")))
            {
                String immediateToken = FirebaseBootstrap.fetchToken(
                        context.getApplicationContext(),
                        "webview-login-before-native-register",
                        6500L);
                Log.d(TAG, "post-login immediate FCM resolution, tokenAvailable="
                        + !isBlank(immediateToken)
                        + ", tokenLength=" + (immediateToken == null ? 0 : immediateToken.length()));
            }
            // Called after auth_token and UserId are saved, so registration runs with the new
            // login state in place.
            MainActivity.registerPushToken(context, "webview-login-bridge");
            // If the token is still missing after registration, a refresh is requested so the
            // later retries can pick it up.
            if (isBlank(AppPreferences.getString("fcm_token")))
            {
                FirebaseBootstrap.refreshToken(
                        context.getApplicationContext(),
                        "webview-login-after-auth-missing-token");
            }
            // Background thread plus three main-thread tasks at 1 s, 3.5 s and 8 s. Each is an
            // ActionRunnable tagged 1 to 4, giving push registration several more chances after
            // login.
            new Thread(new ActionRunnable(this, 1), "melravan-post-auth-push-bind").start();
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.postDelayed(new ActionRunnable(this, 2), 1000L);
            mainHandler.postDelayed(new ActionRunnable(this, 3), 3500L);
            mainHandler.postDelayed(new ActionRunnable(this, 4), 8000L);
            // The socket and notification service start only when has_socket is set and a user id
            // is stored, including a user id saved by an earlier login.
            if (AppPreferences.getBoolean("has_socket")
                    && !isBlank(AppPreferences.getString("UserId")))
            {
                SocketManager.connect(context.getApplicationContext(), AppPreferences.getString("UserId"));
                startNotificationServiceSilently("webview-login-after-auth");
            }
        }
        catch (Throwable throwable)
        {
            Log.e(TAG, "onStoreOwnerLoggedIn failed", throwable);
        }
    }

    /**
     * Returns the first value that is non-null and not only whitespace. For ("", "  ", "7") it
     * returns "7"; if every value is blank it returns "".
     */
    private String firstNonBlank(String... values)
    {
        if (values == null)
        {
            return "";
        }
        for (String value : values)
        {
            if (!isBlank(value))
            {
                return value;
            }
        }
        return "";
    }

    /**
     * Whitespace-only strings count as blank, the same as null and "".
     */
    private boolean isBlank(String value)
    {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Inflates the two-card chooser and wires both cards to WebAppClickListener with option codes
     * 0 and 1. The dialog is kept in the static field for later dismissal.
     */
    private void showImageOptionsDialog(String itemId) {
        customAlertDialog=LayoutInflater.from(context).inflate(R.layout.select_image_dialog_box,null,false);
        builder = new AlertDialog.Builder(context);
        MaterialCardView select_image = customAlertDialog.findViewById(R.id.selectImageCardView);
        MaterialCardView open_camera = customAlertDialog.findViewById(R.id.openCameraCardView);
        select_image.setOnClickListener(new WebAppClickListener(this, itemId, 0));
        open_camera.setOnClickListener(new WebAppClickListener(this, itemId, 1));
        builder.setView(customAlertDialog);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Option 0 is passed from the camera path and 1 from the gallery path. The result returns to
     * the host activity's onActivityResult with request code 200.
     */
    private void openImagePicker(int option,String itemId){
        if(dialog!=null&&dialog.isShowing()){
            dialog.dismiss();
        }
        Intent intent = new Intent(context, ImagePickerActivity.class);
        intent.putExtra("image_picker_option", option);
        intent.putExtra("item_id", itemId);
        // setting aspect ratio
        intent.putExtra("lock_aspect_ratio", false);
        intent.putExtra("compression_quality", 80);

        ((Activity)context).startActivityForResult(intent, 200);
    }

    /**
     * When permission is missing this method only requests it or shows a hint and does not open
     * the picker. When permission is granted it opens the picker with option 0.
     */
    private void onCameraOptionClicked(String itemId, View view) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            // If the system says a rationale should be shown, the user denied once before, so the
            // request is simply repeated.
            if (((Activity) context).shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CAMERA}, 100);
            } else {
                Log.d("Inside Else block", "checkPermission: "+context.getSharedPreferences("PREFS_FILE_NAME", Context.MODE_PRIVATE).getBoolean(Manifest.permission.CAMERA,true));
                // Only the first denial without rationale asks again; afterwards the user is sent to settings
                if (context.getSharedPreferences("PREFS_FILE_NAME", Context.MODE_PRIVATE).getBoolean(Manifest.permission.CAMERA,true)) {
                    context.getSharedPreferences("PREFS_FILE_NAME", Context.MODE_PRIVATE).edit().putBoolean(Manifest.permission.CAMERA, false).apply();
                    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CAMERA}, 100);

                }
                else {
                    // Needs a view with id coordinatorLayout in the current activity's layout to
                    // anchor the Snackbar.
                    View coordinatorLayout =(((Activity)context).findViewById(R.id.coordinatorLayout));
                    Snackbar se =  Snackbar.make(coordinatorLayout,
                            "Go to Settings and Grant the permission to use this feature. ", Snackbar.LENGTH_LONG);
                    se.show();
                }
            }
        } else {
            openImagePicker(0,itemId);
        }

    }

    private void onGalleryOptionClicked(String itemId, View view) {
        openImagePicker(1,itemId);
    }

    /**
     * Opens an RFCOMM connection to one bonded printer and caches it in
     * BluetoothConnection.socket. When a socket is already cached, the method does nothing.
     */
    public void setMethod()
    {
        BluetoothDevice device = null;
        if (BluetoothConnection.socket == null) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                Toast.makeText(context, R.string.bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            } else
            if (!bluetoothAdapter.isEnabled()) {
                Toast.makeText(context, R.string.bluetooth_not_on, Toast.LENGTH_SHORT).show();
            }
            else
            {
                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                for(BluetoothDevice bd : pairedDevices) {
                    // Only the bonded device with this exact address string is used; if none
                    // matches, printer_not_found is shown.
                    if(bd.getAddress().equals("00:11:22:33:44:55")) {
                        device = bd;
                        break;
                    }
                }
                if(device == null) {
                    Toast.makeText(context, R.string.printer_not_found, Toast.LENGTH_SHORT).show();
                } else {
                    BluetoothSocket socket = null;
                    try {
                        socket = device.createRfcommSocketToServiceRecord(BluetoothConnection.uuid);
                        // connect() blocks the calling thread until it connects or fails. The
                        // socket is cached only after a successful connect.
                        socket.connect();
                        BluetoothConnection.socket = socket;
                    } catch (IOException e) {
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (IOException ignored) {
                            }
                        }
                        Toast.makeText(context, R.string.unable_to_connect_to_printer, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * The toast appears only when a start was actually requested; it does not appear if the
     * service was already running or the start failed.
     */
    @JavascriptInterface
    public void startNotificationService() {
        if (startNotificationServiceSilently("webview-js-explicit")) {
            Toast.makeText(context, "Notification Service started", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Acts only when the foreground service is running. It sends the stop action as a start
     * command and then disconnects the socket manager.
     */
    @JavascriptInterface
    public void stopNotificationService() {
        if (isNotificationServiceRunning()) {
            Intent serviceIntent = new Intent(context, NotificationService.class);
            serviceIntent.setAction("stop_notification_service");
            context.startService(serviceIntent);
            SocketManager.disconnect();
            Toast.makeText(context, "Notification Service Stopped", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true only when a start was requested. It returns false if the service already runs
     * in the foreground or if starting throws, in which case a warning is logged.
     */
    private boolean startNotificationServiceSilently(String source) {
        try {
            if (isNotificationServiceRunning()) {
                return false;
            }
            Intent serviceIntent = new Intent(context, NotificationService.class);
            serviceIntent.setAction("start_notification_service");
            // From Android O onward a background start must go through startForegroundService;
            // earlier versions use plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(context, serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
            Log.d(TAG, "NotificationService start requested, source=" + source);
            return true;
        } catch (Throwable throwable) {
            Log.w(TAG, "Unable to start NotificationService, source=" + source, throwable);
            return false;
        }
    }

    @JavascriptInterface
    public void openPushNotificationToneSettings()
    {
        showDialog();
    }
    /**
     * Shows a single-choice list of 11 tones and previews each one when tapped. OK saves the
     * chosen position and raw resource id; Cancel only stops playback.
     */
    private void showDialog() {
        String[] toneNames = { "Alert 1", "Alert 2", "Alert 3", "Alert 4","Alert 5","Alert 6","Alert 7","Chime 1","Chime 2","Chime 3","Chime 4" };
        // Names and raw ids are paired by index: positions 0 to 6 are the alert files and 7 to 10
        // the tone files.
        int[] tonesRaw = {R.raw.alert_01, R.raw.alert_02,R.raw.alert_03,
                R.raw.alert_04,R.raw.alert_05,R.raw.alert_06,R.raw.alert_07,
                R.raw.tone_01,R.raw.tone_02,R.raw.tone_03,R.raw.tone_04};
        // One-element arrays let the click lambdas change these values, since captured locals must
        // be effectively final.
        String[] singleChoiceItem = {""};

        int[] itemSelect = {0};

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);
        // A stored position of 0 is treated the same as no stored value. Either way, selection
        // starts at the first tone.
        if(AppPreferences.getInt("tone_item_position")!=0){
            itemSelect[0] = (AppPreferences.getInt("tone_item_position"));
        }
        // Guards against a stored position outside the 11 entries, which would otherwise index
        // past the arrays.
        if (itemSelect[0] < 0 || itemSelect[0] >= 11) {
            itemSelect[0] = 0;
        }

        // For example, a stored position of 8 selects tone_02 ("Chime 2") and checks that row.
        int[] selectedTone = {tonesRaw[itemSelect[0]]};

        MediaPlayer mediaPlayer = new MediaPlayer();
        mBuilder.setTitle(context.getResources().getString(R.string.choose_notification_tone));
        mBuilder.setNegativeButton(context.getResources().getString(R.string.cancel), new MediaDialogClickListener(mediaPlayer));
        // Saves the current itemSelect and selectedTone, which reflect the last row tapped or the
        // initial selection if nothing was tapped.
        mBuilder.setPositiveButton(context.getResources().getString(R.string.ok), (dialog, which) -> {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
            UrlBuilder.logSelection(which, "showDialog: ", "WebAppInterface");
            AppPreferences.setInt(itemSelect[0],"tone_item_position");
            AppPreferences.setInt(selectedTone[0],"notification_tone");
        });

        int checkedItem = itemSelect[0];
        // Each tap stops and resets any playing preview, then loads the tapped raw resource
        // through an android.resource URI and plays it. A failed prepare is only printed.
        mBuilder.setSingleChoiceItems(toneNames, checkedItem, (dialogInterface, i) -> {
            singleChoiceItem[0] = toneNames[i];
            selectedTone[0] = tonesRaw[i];
            itemSelect[0]=i;
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
            try {
                mediaPlayer.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + tonesRaw[i]));
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mediaPlayer.start();
        });

        AlertDialog dialog = mBuilder.create();

        // Resetting on completion returns the player to the idle state, so the next tap can call
        // setDataSource again.
        mediaPlayer.setOnCompletionListener(mp -> mediaPlayer.reset());
        // The player is released when the dialog is dismissed, so it must not be used after that.
        mBuilder.setOnDismissListener(dialogInterface -> mediaPlayer.release());
        dialog = mBuilder.create();
        dialog.show();


    }
    /**
     * Stops and resets only while a tone is playing. An idle or completed player is left as it is.
     */
    private static void stopPlayback(MediaPlayer mediaPlayer)
    {
        if (mediaPlayer.isPlaying())
        {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
    }

    // The click and task classes of this package hand back to these.
    static void onPrimaryClick(WebAppInterface webApp, String itemId, View view)
    {
        webApp.onCameraOptionClicked(itemId, view);
    }

    static void onSecondaryClick(WebAppInterface webApp, String itemId, View view)
    {
        webApp.onGalleryOptionClicked(itemId, view);
    }

    /**
     * Handler for the Cancel button of the tone dialog; it stops any preview and ignores which
     * button was pressed.
     */
    static void onMediaDialogClick(MediaPlayer player, DialogInterface dialog, int which)
    {
        stopPlayback(player);
    }

    /**
     * Loads the normalized main domain. If loadUrl throws, it falls back to reloading the current
     * page, and failures of that fallback are swallowed.
     */
    static void reloadHomeAfterLogin(WebAppInterface webApp)
    {
        try
        {
            Log.d(TAG, "refreshHomeAfterLogin executing from url=" + webApp.webView.getUrl());
            webApp.webView.loadUrl(Constant.normalizedMainDomain());
        }
        catch (Throwable throwable)
        {
            Log.e(TAG, "refreshHomeAfterLogin loadUrl failed", throwable);
            try
            {
                webApp.webView.reload();
            }
            catch (Throwable ignored)
            {
            }
        }
    }

    /**
     * Fetches a token, logs only whether it was obtained and its length, then registers with the
     * application context. Any failure is logged as a warning, not thrown.
     */
    static void registerPushAfterAuth(WebAppInterface webApp)
    {
        try
        {
            String freshToken = FirebaseBootstrap.fetchToken(
                    webApp.context.getApplicationContext(),
                    "webview-login-post-auth-hardgate",
                    6500L);
            Log.d(TAG, "post-auth push hardgate finished, tokenAvailable="
                    + !webApp.isBlank(freshToken)
                    + ", tokenLength=" + (freshToken == null ? 0 : freshToken.length()));
            MainActivity.registerPushToken(
                    webApp.context.getApplicationContext(),
                    "webview-login-post-auth-hardgate");
        }
        catch (Throwable throwable)
        {
            Log.w(TAG, "post-auth push hardgate failed", throwable);
        }
    }

    /**
     * Repeats push registration with its own source tag so the attempt can be told apart in logs.
     */
    static void retryPushRegistrationAfter1s(WebAppInterface webApp)
    {
        MainActivity.registerPushToken(
                webApp.context.getApplicationContext(),
                "webview-login-bridge-retry-1s");
    }

    static void retryPushRegistrationAfter3500ms(WebAppInterface webApp)
    {
        MainActivity.registerPushToken(
                webApp.context.getApplicationContext(),
                "webview-login-bridge-retry-3500ms");
    }

    /**
     * Requests a token refresh before the last registration attempt of the login sequence.
     */
    static void refreshTokenAndRetryAfter8s(WebAppInterface webApp)
    {
        FirebaseBootstrap.refreshToken(
                webApp.context.getApplicationContext(),
                "webview-login-bridge-retry-8s-refresh");
        MainActivity.registerPushToken(
                webApp.context.getApplicationContext(),
                "webview-login-bridge-retry-8s");
    }

    /**
     * Delegates to the PrinterSettingsOpener passed into the constructor, which must not be null
     * when the page calls this.
     */
    @JavascriptInterface
    public void openPrinterSettings()
    {
        openPrinterSettings.openPrinterSettings();
    }


}
