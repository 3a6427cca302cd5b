/*
 * Exercises the pickers MainActivity offers the web dashboard: item image selection and upload,
 * camera permission prompting, the WebView file chooser, geolocation prompts and the notification
 * tone chooser. Each test starts with a MockWebServer as api_domain, an auth token, and the
 * WebView on a shop.example store-owner page, the origin the chooser and location tests treat as
 * trusted. Results are fed back through the shadow's receiveResult and through
 * onRequestPermissionsResult. Dialog and upload effects are observed by idling the main looper or
 * by polling.
 */
package com.melravan.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.alert.OrderAlerts;
import app.printer.WebDashboardChromeClient;

import com.google.android.material.snackbar.Snackbar;
import com.melravan.store.ui.ImagePickerActivity;
import com.melravan.store.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import prefs.AppPreferences;

public class PagePickersTest extends StoreTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private MainActivity activity;

    @Before
    public void startOnAStorePage() throws Exception {
        // The server must be started before its url is read; @After shuts it down.
        server.start();
        new AppPreferences(app);
        AppPreferences.putString("api_domain", server.url("/").toString());
        // The upload must carry this value unchanged in its Authorization header.
        AppPreferences.putString("auth_token", "secret");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Loading a shop.example page makes the current page trusted for the chooser and location
        // tests.
        activity.webView.loadUrl("https://shop.example/public/store-owner/items");
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Asks the page bridge to change item 7's image. The dialog only appears after the main looper
     * idles, and it is taken as the latest dialog shown.
     */
    private AlertDialog openItemImageDialog() {
        activity.getWebAppInterface().changeItemImage("7");
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void anItemImageIsPickedThenUploadedAndTheAnswerIsTold() throws Exception {
        // This card starts ImagePickerActivity for result with request code 200, option 1 and the
        // item id.
        openItemImageDialog().findViewById(R.id.openCameraCardView).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(200, picker.requestCode);
        assertEquals(ImagePickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(1, picker.intent.getIntExtra("image_picker_option", -1));
        assertEquals("7", picker.intent.getStringExtra("item_id"));

        // The picker hands back the gallery's image with its item id.
        File picked = File.createTempFile("picked", ".jpg", app.getCacheDir());
        // Five bytes are enough for the file to be read and sent; its content is not checked.
        Files.write(picked.toPath(), new byte[] {1, 2, 3, 4, 5});
        // Running the picker with the same intent makes it launch ACTION_GET_CONTENT. Returning
        // the file Uri to it yields RESULT_OK carrying ITEM_ID 7.
        ImagePickerActivity pickerActivity = Robolectric.buildActivity(ImagePickerActivity.class, picker.intent).setup().get();
        Intent gallery = shadowOf(pickerActivity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(pickerActivity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(Activity.RESULT_OK, shadowOf(pickerActivity).getResultCode());
        Intent result = shadowOf(pickerActivity).getResultIntent();
        assertEquals("7", result.getStringExtra("ITEM_ID"));

        // Queues a single JSON answer with status true for the upload.
        server.enqueue(new MockResponse().setBody("{\"status\":true}"));
        // Handing the picker's result back to MainActivity triggers a multipart upload to
        // /api/store-owner/item/image, with the item id as a query parameter and the raw token as
        // Authorization.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
        RecordedRequest upload = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/api/store-owner/item/image?item_id=7", upload.getPath());
        assertEquals("secret", upload.getHeader("Authorization"));
        assertTrue(upload.getHeader("Content-Type").startsWith("multipart/form-data; boundary="));
        assertTrue(upload.getBody().readUtf8().contains("name=\"image\"; filename=\"image.jpg\""));
        // The upload completes off the main thread, so the loop polls for about two seconds,
        // expecting exactly one WebView reload.
        int reloads = shadowOf(activity.webView).getReloadInvocations();
        for (int i = 0; i < 100 && shadowOf(activity.webView).getReloadInvocations() == reloads; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(reloads + 1, shadowOf(activity.webView).getReloadInvocations());
    }

    @Test
    public void anUnreadableImageIsToldAndNothingIsUploaded() throws Exception {
        openItemImageDialog().findViewById(R.id.openCameraCardView).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("ITEM_ID", "7").putExtra("path", Uri.fromFile(new File(app.getCacheDir(), "gone.jpg"))));
        idle();
        // No request reaches the server within 300 ms, and the latest dialog has been dismissed.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
        assertTrue(ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theCameraCardAsksForThePermissionTwiceThenPointsToSettings() {
        AlertDialog dialog = openItemImageDialog();
        // Without the CAMERA permission, this card requests it with code 100.
        View camera = dialog.findViewById(R.id.selectImageCardView);
        camera.performClick();
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, first.requestedPermissions);
        assertEquals(100, first.requestCode);

        // With the rationale flag set, the permission is requested again, giving a new request
        // object.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        camera.performClick();
        ShadowActivity.PermissionsRequest second = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(first, second);

        // With the rationale off after an earlier request, the click makes no new request and
        // starts no picker.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        camera.performClick();
        assertSame(second, shadowOf(activity).getLastRequestedPermission());
        assertNull(pickerStarted());

        // Once the permission is granted, the card opens the picker with option 0.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        camera.performClick();
        assertEquals(0, pickerStarted().getIntExtra("image_picker_option", -1));
    }

    /**
     * Drains the recorded for-result starts and returns the first ImagePickerActivity intent, or
     * null. Any other starts it passes over are consumed.
     */
    private Intent pickerStarted() {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (started.intent.getComponent() != null
                    && started.intent.getComponent().getClassName().equals(ImagePickerActivity.class.getName())) {
                return started.intent;
            }
        }
        return null;
    }

    /**
     * A minimal FileChooserParams in single-file open mode that reports only the given accept
     * types.
     */
    private static WebChromeClient.FileChooserParams accepting(String... types) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return types; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test
    public void theFileChooserAnswersTheTrustedPageExactlyOnceAndRefusesOthers() {
        WebDashboardChromeClient chrome = (WebDashboardChromeClient) shadowOf(activity.webView).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;

        // Registering an activity for ACTION_IMAGE_CAPTURE lets the chooser offer a camera capture
        // intent.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        assertTrue(chrome.onShowFileChooser(activity.webView, callback, accepting("image/png", ".pdf,image/png")));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(5032, chooser.requestCode);
        Intent content = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("*/*", content.getType());
        Intent capture = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.melravan.store.provider", photo.getAuthority());
        // RESULT_OK with no data answers with the captured photo Uri. The second identical result
        // finds the callback already used and adds nothing.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[] {photo}, answers.get(0));

        // A single non-image type becomes the content type and no camera intent is added;
        // cancelling answers null.
        chrome.onShowFileChooser(activity.webView, callback, accepting("application/pdf"));
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("application/pdf", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        assertFalse(chooser.intent.hasExtra(Intent.EXTRA_INITIAL_INTENTS));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));

        // A page on another host gets a null answer at once, and no chooser is started.
        activity.webView.loadUrl("https://evil.example/upload");
        chrome.onShowFileChooser(activity.webView, callback, accepting("image/*"));
        assertEquals(3, answers.size());
        assertNull(answers.get(2));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void locationIsGrantedToTrustedOriginsWithEitherPermission() {
        WebDashboardChromeClient chrome = (WebDashboardChromeClient) shadowOf(activity.webView).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);

        // Other origins are refused at once, without retaining the decision.
        chrome.onGeolocationPermissionsShowPrompt("https://evil.example", callback);
        assertEquals("https://evil.example false false", answers.get(0));

        // The trusted origin gets no answer yet; a location permission request with code 5031 is
        // made instead.
        chrome.onGeolocationPermissionsShowPrompt("https://shop.example", callback);
        assertEquals(1, answers.size());
        assertEquals(5031, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Either fine or coarse being granted is enough, and the answer is allow without retain.
        activity.onRequestPermissionsResult(5031,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("https://shop.example true false", answers.get(1));
        // A further result for 5031 finds no pending callback and answers nothing.
        activity.onRequestPermissionsResult(5031, new String[0], new int[0]);
        assertEquals(2, answers.size());

        // With coarse location already granted, the prompt is answered at once without a request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt("https://shop.example", callback);
        assertEquals("https://shop.example true false", answers.get(2));
    }

    @Test
    public void theTonePickerPlaysSavesAndTheOrderAlertThenUsesTheTone() {
        new AppPreferences(app);
        // putInt takes the value first, then the key; the list then preselects position 2.
        AppPreferences.putInt(2, "tone_item_position");
        List<MediaPlayer> players = new ArrayList<>();
        // The create listener collects every MediaPlayer made, so the preview player is
        // players.get(0).
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        activity.getWebAppInterface().openPushNotificationToneSettings();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView tones = dialog.getListView();
        assertEquals(11, tones.getCount());
        assertEquals(2, tones.getCheckedItemPosition());

        // Clicking position 8 previews tone_02.
        shadowOf(tones).performItemClick(8);
        assertEquals(toneSource(R.raw.tone_02), shadowOf(players.get(0)).getDataSource());
        assertTrue(players.get(0).isPlaying());
        // OK stores both the list position and the raw resource id, and stops the preview.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(8, AppPreferences.getInt("tone_item_position"));
        assertEquals(R.raw.tone_02, AppPreferences.getInt("notification_tone"));
        assertFalse(players.get(0).isPlaying());

        // The next order alert loads the saved tone instead of the default.
        OrderAlerts.playOrderAlert(app, "5", "test");
        assertEquals(toneSource(R.raw.tone_02), shadowOf(OrderAlerts.player).getDataSource());
    }
}
