/*
 * Handles the WebView's browser-side events for MainActivity and keeps their pending state on the
 * activity. Console output from the dashboard is read as order signals that start or stop the
 * native order alert audio and update AppPreferences. A new window gets a fresh WebView whose
 * mode-0 UrlWebViewClient forwards its navigation to the opener. Geolocation and file-chooser
 * requests go ahead only for origins or pages that pass WebViewSecurityPolicy. Their permission
 * and chooser results return to the activity under codes 5031 and 5032, through the callbacks and
 * URI stored on it.
 */
package app.printer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import com.melravan.store.Service.FirebaseMessageService;
import com.melravan.store.ui.MainActivity;
import com.melravan.store.web.WebViewSecurityPolicy;

import app.alert.OrderAlerts;
import prefs.AppPreferences;
import support.AppHelper;

import java.io.File;
import java.util.Locale;

public final class WebDashboardChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public WebDashboardChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        if (consoleMessage != null) {
            String message = consoleMessage.message();

            // The web dashboard signals order state through console output.
            if (!MainActivity.isBlank(message)) {
                String signal = message.trim().toLowerCase(Locale.US);
                // The stop phrase is tested first because it also contains "new order". For
                // example, "No New Order" lowercases to "no new order" and stops audio, while "NEW
                // ORDER 12" falls through to the next branch.
                if (signal.contains("no new order")) {
                    // The stop runs only while audio plays. It clears the shared player reference,
                    // the static flag, the sms_token preference and the pending alert together.
                    if (OrderAlerts.isPlaying()) {
                        try {
                            OrderAlerts.stopAlert();
                            FirebaseMessageService.alertPlayer = null;
                            MainActivity.orderAlertPlaying = false;
                            AppPreferences.putBoolean("sms_token", Boolean.FALSE);
                            AppHelper.clearPendingOrderAlert(activity.getApplicationContext());
                            Log.d("MainActivity",
                                    "web dashboard NO New Order stopped native audio, source=webview-console");
                        } catch (Throwable e) {
                            Log.w("MainActivity", "Unable to stop audio from web dashboard NO New Order signal", e);
                        }
                    }
                } else if (signal.contains("new order")) {
                    // New-order audio starts only while the activity is resumed and not finishing,
                    // and never while audio is already playing.
                    if (activity.resumed && !activity.isFinishing()) {
                        long now = System.currentTimeMillis();
                        if (OrderAlerts.isPlaying()) {
                            Log.d("MainActivity",
                                    "web dashboard NEW ORDER ignored: audio already active, source=webview-console");
                        } else if (now - activity.lastEventTime < 10000L) {
                            Log.d("MainActivity", "web dashboard NEW ORDER ignored: throttled, source=webview-console");
                        } else {
                            activity.lastEventTime = now;
                            // Each alert gets a key built from the current time, which is saved as
                            // order_id, while sms_token records whether playback actually started.
                            String orderKey = "web-dashboard-" + now;
                            try {
                                OrderAlerts.playOrderAlert(activity.getApplicationContext(), orderKey,
                                        "web-dashboard-new-order-autostart-webview-console");
                                FirebaseMessageService.alertPlayer = OrderAlerts.currentPlayer();
                                MainActivity.orderAlertPlaying = OrderAlerts.isPlaying();
                                AppPreferences.putString("order_id", orderKey);
                                AppPreferences.putBoolean("sms_token", MainActivity.orderAlertPlaying);
                                Log.d("MainActivity",
                                        "web dashboard NEW ORDER audio autostart, source=webview-console, orderKey="
                                        + orderKey + ", playing=" + MainActivity.orderAlertPlaying
                                        + ", visual_owner=web_dashboard");
                            } catch (Throwable e) {
                                Log.w("MainActivity",
                                        "Unable to handle web dashboard NEW ORDER signal, source=webview-console", e);
                            }
                        }
                    } else {
                        Log.d("MainActivity",
                                "web dashboard NEW ORDER ignored: activity not visible, source=webview-console");
                    }
                }
            }
        }
        // Signals are acted on but not consumed; the return value is whatever the default
        // implementation gives.
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public final boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, android.os.Message resultMsg) {
        // Without an opener view or a result message, no window is created.
        if (view == null || resultMsg == null) {
            return false;
        }

        // The new WebView gets a mode-0 client, so its navigation is consumed and passed to
        // MainActivity.openPopupUrl with the opener view instead of loading here.
        WebView tempWebView = new WebView(activity);
        tempWebView.setWebViewClient(new UrlWebViewClient(this, view));

        WebView.WebViewTransport transport =
                (WebView.WebViewTransport) resultMsg.obj;

        // Handing the WebView over through the transport and sending the message completes the
        // window request.
        transport.setWebView(tempWebView);
        resultMsg.sendToTarget();

        return true;
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(
            String origin,
            GeolocationPermissions.Callback callback
    ) {
        // Origins that fail the policy check are denied, and retain false means the answer is not
        // remembered.
        if (!WebViewSecurityPolicy.isTrustedOrigin(origin)) {
            callback.invoke(origin, false, false);
            return;
        }

        boolean fineLocationGranted =
                ContextCompat.checkSelfPermission(
                        activity,
                        Manifest.permission.ACCESS_FINE_LOCATION
                )
                        == PackageManager.PERMISSION_GRANTED;

        boolean coarseLocationGranted =
                ContextCompat.checkSelfPermission(
                        activity,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                )
                        == PackageManager.PERMISSION_GRANTED;

        // Either fine or coarse permission is enough to allow the origin, again without retaining
        // the answer.
        if (fineLocationGranted || coarseLocationGranted) {
            callback.invoke(origin, true, false);
            return;
        }

        // With no permission yet, the origin and callback are stored on the activity and both
        // permissions are requested under code 5031. The callback can then be answered when the
        // activity gets the result.
        activity.geolocationOrigin = origin;
        activity.geolocationCallback = callback;

        ActivityCompat.requestPermissions(
                activity,
                new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                },
                5031
        );
    }

    @Override
    public final boolean onShowFileChooser(
            WebView webView,
            ValueCallback<Uri[]> filePathCallback,
            FileChooserParams fileChooserParams
    ) {
        // A missing view, or a page that fails the URL check, gets a null result, which cancels
        // the upload. The method returns true because the callback has already been answered.
        if (webView == null || !WebViewSecurityPolicy.isTrustedMelravanUrl(webView.getUrl())) {
            Log.w(
                    "MainActivity",
                    "Blocked WebView file chooser from untrusted page: "
                            + (webView == null ? "" : webView.getUrl())
            );
            filePathCallback.onReceiveValue(null);
            return true;
        }

        // deliverFileChooserResult(null) runs before this request's callback and camera URI are
        // stored, so it acts on whatever chooser state was pending before.
        activity.deliverFileChooserResult(null);
        activity.fileChooserCallback = filePathCallback;
        activity.pendingImageUri = null;

        Intent contentSelectionIntent =
                new Intent(Intent.ACTION_GET_CONTENT);

        contentSelectionIntent.addCategory(
                Intent.CATEGORY_OPENABLE
        );

        contentSelectionIntent.setType(
                MainActivity.resolveAcceptType(fileChooserParams)
        );

        // Multiple selection is allowed only when the page asks for MODE_OPEN_MULTIPLE.
        if (fileChooserParams != null
                && fileChooserParams.getMode()
                == FileChooserParams.MODE_OPEN_MULTIPLE) {

            contentSelectionIntent.putExtra(
                    Intent.EXTRA_ALLOW_MULTIPLE,
                    true
            );
        }

        Intent chooserIntent =
                new Intent(Intent.ACTION_CHOOSER);

        chooserIntent.putExtra(
                Intent.EXTRA_INTENT,
                contentSelectionIntent
        );

        chooserIntent.putExtra(
                Intent.EXTRA_TITLE,
                "Choose file"
        );

        // A wildcard type offers the camera unless the accept list names no image type.
        String acceptType = MainActivity.resolveAcceptType(fileChooserParams);
        boolean acceptsImages;
        if ("*/*".equals(acceptType)) {
            acceptsImages = true;
            if (fileChooserParams != null && fileChooserParams.getAcceptTypes() != null) {
                acceptsImages = false;
                for (String type : fileChooserParams.getAcceptTypes()) {
                    if (type != null && type.toLowerCase().contains("image")) {
                        acceptsImages = true;
                        break;
                    }
                }
            }
        } else {
            acceptsImages = acceptType.startsWith("image/");
        }

        Intent cameraIntent = null;
        if (acceptsImages) {
            try {
                cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera is offered only if some app handles image capture and the camera
                // subfolder of the cache exists or can be created. The photo goes to a new
                // web_upload_*.jpg there, exposed through FileProvider with read and write grants
                // so the camera app can fill it.
                if (cameraIntent.resolveActivity(activity.getPackageManager()) != null) {
                    File cameraDir = new File(activity.getCacheDir(), "camera");
                    if (cameraDir.exists() || cameraDir.mkdirs()) {
                        activity.pendingImageUri = FileProvider.getUriForFile(
                                activity,
                                "com.melravan.store.provider",
                                File.createTempFile("web_upload_", ".jpg", cameraDir)
                        );
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, activity.pendingImageUri);
                        cameraIntent.addFlags(
                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        );
                    } else {
                        cameraIntent = null;
                    }
                } else {
                    cameraIntent = null;
                }
            } catch (Throwable throwable) {
                // Any failure while preparing the camera drops only the camera option and its URI;
                // the chooser still opens.
                Log.w("MainActivity", "Unable to prepare camera capture option for WebView chooser", throwable);
                activity.pendingImageUri = null;
                cameraIntent = null;
            }
        }

        // The camera intent is listed alongside the content pickers in the chooser.
        if (cameraIntent != null) {
            chooserIntent.putExtra(
                    Intent.EXTRA_INITIAL_INTENTS,
                    new Intent[]{cameraIntent}
            );
        }

        // The result returns to the activity under code 5032. If the chooser cannot start, the
        // pending callback is answered with null and a Snackbar is shown, and the method still
        // returns true.
        try {
            activity.startActivityForResult(
                    chooserIntent,
                    5032
            );

        } catch (Throwable throwable) {
            Log.e(
                    "MainActivity",
                    "Unable to open Android file chooser for WebView",
                    throwable
            );

            activity.deliverFileChooserResult(null);

            Snackbar.make(
                    activity.webView,
                    "Unable to open file chooser",
                    Snackbar.LENGTH_LONG
            ).show();
        }

        return true;
    }
}
