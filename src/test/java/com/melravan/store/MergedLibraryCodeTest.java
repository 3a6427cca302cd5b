/*
 * Checks helpers from several packages directly against fixed inputs: duration formatting, colour
 * lightness and blending, margin trimming, certificate pin strings, string replacement, the
 * numbered-kind lambda adapter with download task cleanup, splash data binding, unhandled-key
 * dispatch below API 28, and the routing of token results to a completion listener. Only the key
 * test needs setup beyond plain calls: it fills view tags and forces the platform level, then
 * restores it.
 */
package com.melravan.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.view.ViewCompat;

import app.alert.LambdaAdapter;
import app.alert.OrderAlerts;
import app.alert.StringUtils;

import com.google.firebase.appcheck.AppCheckTokenResult;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.database.android.GetTokenTaskListener;
import com.google.firebase.database.core.TokenProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import databinding.ActivitySplashScreenBindingImpl;
import keyevents.ViewKeyTag;
import kotlin.ranges.IntRange;
import storage.DownloadTask;
import storage.ErrorResult;
import support.AppHelper;

public class MergedLibraryCodeTest extends StoreTestBase {
    /** A self-signed certificate; its public key's SHA-256, in Base64, was taken with openssl. */
    private static final String CERTIFICATE =
            "-----BEGIN CERTIFICATE-----\n"
            + "MIICCjCCAXOgAwIBAgIUSSqef93q+O1pl3qzKoX8oMEvz/MwDQYJKoZIhvcNAQEL\n"
            + "BQAwFzEVMBMGA1UEAwwMc2hvcC5leGFtcGxlMB4XDTI2MTIxNjEzMTExOVoXDTM2\n"
            + "MTIxMzEzMTExOVowFzEVMBMGA1UEAwwMc2hvcC5leGFtcGxlMIGfMA0GCSqGSIb3\n"
            + "DQEBAQUAA4GNADCBiQKBgQC7owrjcNRaXVlKD0JKAYd6ePfsVqgS9u5YpnboVBDX\n"
            + "MjciL8o9k9osGUSP0Bvd+e9MpbInj8vS1RwyqMLbx2FfUIAbQmtF6HjzdXIgiTeU\n"
            + "T1Tm19ARnjI/DclVe2GFVXmfp6PRRbdd81wHFrUp9eW7zqrCTyDe/eBLH6BxKKOH\n"
            + "awIDAQABo1MwUTAdBgNVHQ4EFgQUUUXBlMShJlIaLzr7PuJrkJgjjRIwHwYDVR0j\n"
            + "BBgwFoAUUUXBlMShJlIaLzr7PuJrkJgjjRIwDwYDVR0TAQH/BAUwAwEB/zANBgkq\n"
            + "hkiG9w0BAQsFAAOBgQB7OBU48nM0KaqAF7kmFulq384eilXfwzWXddKVMSB4C/H+\n"
            + "C5SO+RDse9G1Td8URF257cy9sINLutr43jbCqd5ElxiNw7Rur2+DEWUB3IqXNRfa\n"
            + "R5nNExQiZBm9Ki3+ZeMaDjVNT4bpDUhMgqWGlbZTE8N4IpKsRp5RGMA7H6+5kg==\n"
            + "-----END CERTIFICATE-----\n"
    ;

    @Test
    public void durationsRoundAtTheirCutOffs() {
        // Inputs are nanoseconds, and a value moves to the next unit once its rounded count would
        // reach 1000: 999_499 ns stays 999 µs, while 999_500 ns rounds to 1000 µs and so prints as
        // 1 ms. Each output is six characters: a right-aligned three-wide number, a space and a
        // two-wide unit, hence "s " with a trailing space.
        assertEquals("  0 µs", OrderAlerts.formatDuration(0L));
        assertEquals("999 µs", OrderAlerts.formatDuration(999_499L));
        assertEquals("  1 ms", OrderAlerts.formatDuration(999_500L));
        assertEquals("999 ms", OrderAlerts.formatDuration(999_499_999L));
        assertEquals("  1 s ", OrderAlerts.formatDuration(999_500_000L));
        // Negative inputs round away from zero at the half, so -500 ns, which is -0.5 µs, prints
        // as -1.
        assertEquals(" -1 µs", OrderAlerts.formatDuration(-500L));
        assertEquals(" -1 ms", OrderAlerts.formatDuration(-999_500L));
        assertEquals(" -1 s ", OrderAlerts.formatDuration(-999_500_000L));
    }

    @Test
    public void colorsAreLightAboveHalfLuminanceAndLayersBlend() {
        // The light/dark cut-off falls between per-channel grey 0xBC, which is light, and 0xBB,
        // which is dark. Fully transparent black (0) counts as dark.
        assertTrue(OrderAlerts.isLightColor(0xFFFFFFFF));
        assertTrue(OrderAlerts.isLightColor(0xFFBCBCBC));
        assertFalse(OrderAlerts.isLightColor(0xFFBBBBBB));
        assertFalse(OrderAlerts.isLightColor(0xFF808080));
        assertFalse(OrderAlerts.isLightColor(0));
        // Black layered at 0.5 with white gives 0x80 in each channel, so the half-way value 127.5
        // is rounded up.
        assertEquals(0xFF808080, OrderAlerts.layerColor(0xFF000000, 0.5f, 0xFFFFFFFF));
    }

    @Test
    public void trimMarginDropsBlankEdgesAndTheMarginOnly() {
        // Leading and trailing blank lines go, and the whitespace-then-| prefix is stripped from
        // lines that have one. A line with no | such as "  c" keeps its indentation, and the blank
        // middle line stays.
        assertEquals("a\n b\n\n  c", OrderAlerts.trimMargin("\n   |a\n  | b\n\n  c\n  "));
        // Only the first | of a line is the margin, so "||x" keeps one.
        assertEquals("|x", OrderAlerts.trimMargin("||x"));
    }

    @Test
    public void theCertificatePinIsTheBase64OfItsKeyHash() throws Exception {
        // The standard X.509 factory parses the PEM text, and the expected pin is the "sha256/"
        // prefix followed by the Base64 hash noted above.
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(CERTIFICATE.getBytes(StandardCharsets.US_ASCII)));
        assertEquals("sha256/fhvpA9k9jW+DbcGq1lLTP5vqAuVnku0rkfvUOSffiI0=", AppHelper.sha256Pin(certificate));
    }

    @Test
    public void replaceReplacesEveryOccurrence() {
        assertEquals("a+b+c", StringUtils.replace("a-b-c", "-", "+"));
        // Matches are taken left to right without overlap, so "aaaa" holds two "aa".
        assertEquals("xx", StringUtils.replace("aaaa", "aa", "x"));
        // An empty target matches at every position including both ends, so the replacement
        // surrounds and separates every character.
        assertEquals("-a-b-", StringUtils.replace("ab", "", "-"));
        assertEquals("abc", StringUtils.replace("abc", "z", "-"));
        assertTrue(StringUtils.isBlank(" \t\u00a0"));
        assertFalse(StringUtils.isBlank(" a "));
    }

    @Test
    public void lambdaKindsTakeInclusiveRangesAndForgetFinishedDownloads() {
        // Kind 0 wraps a string and cuts it by an inclusive range: indices 2 to 4 of "abcdef" give
        // "cde".
        assertEquals("cde", new LambdaAdapter(0, "abcdef").invoke(new IntRange(2, 4)));

        List<Throwable> errors = new ArrayList<>();
        // The error callback records each throwable the task reports, so the test can see whether
        // kind 2 forwarded a failure.
        DownloadTask task = new DownloadTask(new File("/tmp/tone.wav"), error -> errors.add(error.error));
        DownloadTask.instances.put(task.file().getAbsolutePath(), task);
        RuntimeException failure = new RuntimeException("offline");
        // Kind 2 given a throwable passes it to the task's error callback and drops the task from
        // the static instances map, which is keyed by absolute path.
        new LambdaAdapter(2, task).invoke(failure);
        assertEquals(Collections.singletonList(failure), errors);
        assertFalse(DownloadTask.instances.containsKey(task.file().getAbsolutePath()));

        DownloadTask.instances.put(task.file().getAbsolutePath(), task);
        // Given null, the task is still dropped from the map, but no error is reported, so the
        // list keeps its single entry.
        new LambdaAdapter(2, task).invoke(null);
        assertEquals(1, errors.size());
        assertTrue(DownloadTask.instances.isEmpty());
    }

    @Test
    public void aSplashScreenViewBindsToTheSplashBinding() {
        // Inflating with a null parent returns the layout's root view itself, which the binder
        // mapper then wraps.
        View splash = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.activity_splash_screen, null);
        ActivitySplashScreenBindingImpl binding =
                (ActivitySplashScreenBindingImpl) androidx.databinding.DataBindingUtil.mapper.getDataBinder(splash, R.layout.activity_splash_screen);
        // The binding keeps the inflated root as rootLayout and tags that view with the binding
        // under R.id.dataBinding.
        assertSame(splash, binding.rootLayout);
        assertSame(binding, splash.getTag(R.id.dataBinding));
    }

    @Test
    public void belowApi28AnUnhandledKeyGoesToTheNewestListenerThatTakesIt() {
        View view = Robolectric.buildActivity(Activity.class).setup().get().getWindow().getDecorView();
        List<String> told = new ArrayList<>();
        // Listeners sit in the view's tag list in registration order; this one returns false, so
        // it would pass the key on.
        ViewCompat.OnUnhandledKeyEventListenerCompat ignores = (v, event) -> {
            told.add("older");
            return false;
        };
        // List.add returns true, so this listener consumes the event.
        ViewCompat.OnUnhandledKeyEventListenerCompat takes = (v, event) -> told.add("newer");
        view.setTag(R.id.tag_unhandled_key_listeners, new ArrayList<>(List.of(ignores, takes)));
        ViewKeyTag tag = new ViewKeyTag();
        tag.keyTargets = new SparseArray<>();
        // keyTargets maps a key code to the view that should see its release, held weakly.
        tag.keyTargets.put(KeyEvent.KEYCODE_ENTER, new WeakReference<>(view));
        view.setTag(R.id.tag_unhandled_key_event_manager, tag);
        int sdk = Build.VERSION.SDK_INT;
        // Forces the pre-28 path. SDK_INT is restored in finally so that later tests in the same
        // process are not run at level 27.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        try {
            assertTrue(AppHelper.isKeyTracked(view, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Only "newer" ran: the list is walked from its end and stops at the first listener
        // returning true, so "older" is never asked.
        assertEquals(List.of("newer"), told);
        // Handling the release removes the ENTER entry from keyTargets.
        assertEquals(0, tag.keyTargets.size());
    }

    @Test
    public void tokenResultsGoToTheProviderOfTheirKind() {
        List<String> heard = new ArrayList<>();
        TokenProvider.GetTokenCompletionListener listener = new TokenProvider.GetTokenCompletionListener() {
            public void onSuccess(String token) { heard.add("token " + token); }
            public void onError(String error) { heard.add("error " + error); }
        };
        // Kinds 0 and 2 receive a successful App Check result and ID-token result; kinds 1 and 3
        // receive failures. Tokens reach onSuccess and exception messages reach onError, in call
        // order.
        new GetTokenTaskListener(listener, 0).onSuccess(new AppCheckTokenResult() {
            public String getToken() { return "app-check"; }
        });
        new GetTokenTaskListener(listener, 2).onSuccess(new GetTokenResult("id-token", Collections.emptyMap()));
        new GetTokenTaskListener(listener, 1).onFailure(new IllegalStateException("no app check"));
        new GetTokenTaskListener(listener, 3).onFailure(new IllegalStateException("signed out"));
        assertEquals(List.of("token app-check", "token id-token", "error no app check", "error signed out"), heard);
    }
}
