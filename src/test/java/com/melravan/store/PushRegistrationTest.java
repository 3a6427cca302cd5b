/*
 * Checks how the app registers its push token with the store API, served here by a MockWebServer
 * whose dispatcher answers every request with success or, while the refusing flag is set, with
 * HTTP 500. Registration runs off the main thread, so helpers wait for requests on the server,
 * join the named post-auth thread and then idle the main looper so the answers get handled. The
 * tests cover store-owner registration after sign-in, deduplication on a stored context of user,
 * device name and the token's last twelve characters, retries after a refusal, guest registration
 * under its own key, blank tokens, sign-out, and the page-facing push context and home refresh.
 */
package com.melravan.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melravan.store.Service.FirebaseMessageService;
import com.melravan.store.ui.MainActivity;
import com.melravan.store.web.WebAppInterface;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import prefs.AppPreferences;

public class PushRegistrationTest extends StoreTestBase {
    private final MockWebServer server = new MockWebServer();
    /**
     * Read on the server's dispatch thread and written by the tests, so both sides lock on the
     * test instance.
     */
    private boolean refusing;
    private MainActivity activity;
    private WebAppInterface bridge;
    private FirebaseMessageService messaging;

    @Before
    public void startStoreApi() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                synchronized (PushRegistrationTest.this) {
                    if (refusing) {
                        return new MockResponse().setResponseCode(500);
                    }
                }
                return new MockResponse().setBody("{\"status\":true}");
            }
        });
        server.start();
        new AppPreferences(RuntimeEnvironment.getApplication());
        // Points the app's API base at the mock server so every API call in these tests lands
        // there.
        AppPreferences.putString("api_domain", server.url("/").toString());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.getWebAppInterface();
        messaging = Robolectric.setupService(FirebaseMessageService.class);
    }

    @After
    public void stopStoreApi() throws Exception {
        server.shutdown();
    }

    /** The next request that reaches the store API, after its answer was handled on the main thread. */
    private RecordedRequest nextRequest() throws InterruptedException {
        // Waits up to ten seconds and yields null if nothing arrives, then lets the app handle the
        // answer before the caller inspects state.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        answersHandled();
        return request;
    }

    /** Every request of a sign-in, the post-auth thread's included. */
    private List<RecordedRequest> signInRequests() throws InterruptedException {
        // Waits up to ten seconds for the thread with this name to finish, so its requests are on
        // the server before draining; draining stops at the first 300 ms gap.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("melravan-post-auth-push-bind")) {
                thread.join(10000);
            }
        }
        List<RecordedRequest> requests = new ArrayList<>();
        RecordedRequest request;
        while ((request = server.takeRequest(300, TimeUnit.MILLISECONDS)) != null) {
            requests.add(request);
        }
        answersHandled();
        return requests;
    }

    /**
     * Fifty rounds of 20 ms sleep and a looper idle, about one second, so answers from background
     * threads can post back and run on the main thread.
     */
    private void answersHandled() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void assertNoMoreRequests() throws InterruptedException {
        // Only proves that nothing arrived within 300 ms.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void signInRegistersTheDeviceOnceForEachUserDeviceAndTokenTail() throws Exception {
        // A token with no signed-in owner goes to the guest endpoint.
        messaging.onNewToken("first-token-0000-aaaaaaaaaaaa");
        assertEquals("/api/devices/guest-register", nextRequest().getPath());

        bridge.onStoreOwnerLoggedIn("{\"auth_token\":\"secret\",\"user_id\":\"42\",\"has_socket\":false}");
        List<RecordedRequest> requests = signInRequests();
        assertFalse(requests.isEmpty());
        for (RecordedRequest request : requests) {
            assertEquals("/api/store-owner/devices/register", request.getPath());
            assertEquals("Bearer secret", request.getHeader("Authorization"));
            String form = request.getBody().readUtf8();
            assertTrue(form, form.contains("fcm_token=first-token-0000-aaaaaaaaaaaa"));
            assertTrue(form.contains("device_id=" + AppPreferences.getDeviceId(activity)));
        }
        // The stored context joins user id, device name and the token's last twelve characters:
        // "first-token-0000-aaaaaaaaaaaa" gives "42|<device>|aaaaaaaaaaaa".
        assertEquals("42|" + AppPreferences.getDeviceName(activity) + "|aaaaaaaaaaaa",
                AppPreferences.getString("push_registered_context"));
        assertEquals("42", AppPreferences.getString("UserId"));
        assertTrue(AppPreferences.getBoolean("logged_in"));

        // The scheduled retries find this user, device and token tail registered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        MainActivity.registerPushToken(activity, "test-again");
        assertNoMoreRequests();

        // A new auth token for the same user leaves the context unchanged, so nothing is sent; a
        // new token tail does send, with the header exactly as passed in.
        bridge.onStoreOwnerLoggedInWithToken("bearer other", "42");
        assertNoMoreRequests();
        messaging.onNewToken("second-token-bbbbbbbbbbbb");
        assertEquals("bearer other", nextRequest().getHeader("Authorization"));
        assertEquals("42|" + AppPreferences.getDeviceName(activity) + "|bbbbbbbbbbbb",
                AppPreferences.getString("push_registered_context"));
    }

    @Test
    public void aRefusedRegistrationIsSentAgainByTheScheduledRetries() throws Exception {
        AppPreferences.putString("fcm_token", "token-cccccccccccc");
        // The first sign-in attempts now get HTTP 500.
        synchronized (this) {
            refusing = true;
        }
        bridge.onStoreOwnerLoggedInWithToken("secret", "7");
        assertFalse(signInRequests().isEmpty());
        // A refused registration leaves the context empty, which is what lets a retry send it
        // again.
        assertEquals("", AppPreferences.getString("push_registered_context"));
        synchronized (this) {
            refusing = false;
        }

        // 1.1 s of looper time is enough for the first scheduled retry, now answered with success.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("/api/store-owner/devices/register", nextRequest().getPath());
        assertEquals("7|" + AppPreferences.getDeviceName(activity) + "|cccccccccccc",
                AppPreferences.getString("push_registered_context"));
    }

    @Test
    public void withoutAnAuthTokenTheDeviceIsAGuestDeduplicatedOnItsOwnKey() throws Exception {
        AppPreferences.putString("fcm_token", "guest-token-dddddddddddd");
        MainActivity.registerPushToken(activity, "test");
        RecordedRequest request = nextRequest();
        assertEquals("/api/devices/guest-register", request.getPath());
        assertNull(request.getHeader("Authorization"));
        // Guests are recorded under a separate key without the user id, and the store-owner
        // context stays empty.
        assertEquals(AppPreferences.getDeviceName(activity) + "|dddddddddddd",
                AppPreferences.getString("push_guest_registered_context"));
        assertEquals("", AppPreferences.getString("push_registered_context"));

        // The same device and token tail as the recorded guest context, so no second request.
        MainActivity.registerGuestPushToken(activity, "test-again");
        assertNoMoreRequests();
    }

    @Test
    public void withoutATokenNothingIsSentUntilFirebaseHandsOneIn() throws Exception {
        AppPreferences.putString("auth_token", "secret");
        AppPreferences.putString("UserId", "42");
        // No token stored, so registration sends nothing.
        MainActivity.registerPushToken(activity, "test");
        assertNoMoreRequests();

        // A blank token is not stored as available and sends nothing.
        messaging.onNewToken("  ");
        assertFalse(AppPreferences.getBoolean("token_available"));
        assertNoMoreRequests();

        // A real token is stored, marked available, and registered for the owner already in
        // preferences.
        messaging.onNewToken("fresh-token-eeeeeeeeeeee");
        assertEquals("fresh-token-eeeeeeeeeeee", AppPreferences.getString("fcm_token"));
        assertTrue(AppPreferences.getBoolean("token_available"));
        assertEquals("/api/store-owner/devices/register", nextRequest().getPath());
    }

    @Test
    public void signOutForgetsTheUserAndItsRegistration() throws Exception {
        AppPreferences.putString("fcm_token", "token-ffffffffffff");
        // Marks user 42 as signed in; the auth token and a registered context are added so
        // sign-out has each to clear.
        bridge.onWebSessionAuthenticated("42");
        AppPreferences.putString("auth_token", "secret");
        AppPreferences.putString("push_registered_context", "42|x|ffffffffffff");

        bridge.logoutStoreOwner();
        assertEquals("", AppPreferences.getString("UserId"));
        assertEquals("", AppPreferences.getString("auth_token"));
        assertEquals("", AppPreferences.getString("push_registered_context"));
        assertFalse(AppPreferences.getBoolean("logged_in"));
    }

    @Test
    public void thePageReadsThePushContextAndRefreshesHomeOncePerProcess() throws Exception {
        // With no token stored the refresh answer is the empty string.
        assertEquals("", bridge.refreshNativePushToken());
        AppPreferences.putString("fcm_token", "token-gggggggggggg");
        JSONObject context = new JSONObject(bridge.getNativePushContext());
        assertEquals("token-gggggggggggg", context.getString("push_token"));
        assertEquals(AppPreferences.getDeviceId(activity), context.getString("device_id"));
        assertEquals(AppPreferences.getInstallationId(activity), context.getString("installation_id"));
        assertEquals("com.melravan.store", context.getString("app_package"));

        // The first refresh in the process loads the store home within a second; after the page
        // moves on, a second call loads nothing, so the dashboard stays the last loaded URL.
        bridge.refreshHomeAfterLogin("42");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("https://shop.example/", shadowOf(activity.webView).getLastLoadedUrl());
        activity.webView.loadUrl("https://shop.example/public/store-owner/dashboard");
        bridge.refreshHomeAfterLogin("42");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("https://shop.example/public/store-owner/dashboard", shadowOf(activity.webView).getLastLoadedUrl());
    }
}
