/*
 * Decides which URLs count as the app's own, which go to an outside app, and which page loads
 * first. A URL counts as its own only with an https scheme and a host equal to, or a dot-subdomain
 * of, the fixed fallback host or the host of Constant.MAIN_DOMAIN. shouldOpenExternally and
 * trustedInitialUrl both build on that test, and shouldOpenExternally adds an allow list read from
 * the intentDomains preference.
 */
package com.melravan.store.web;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.melravan.store.util.Constant;

import prefs.AppPreferences;

public final class WebViewSecurityPolicy {

    private static final String TAG = "WebViewSecurityPolicy";
    private static final String FALLBACK_HOST = "shop.example";
    private static final String HTTPS = "https";

    private WebViewSecurityPolicy() {
    }

    /**
     * safeLower makes the scheme test case-insensitive; a null url is parsed as an empty string
     * with no scheme, so the result is false.
     */
    public static boolean isHttpOrHttps(String url) {
        try {
            String scheme = safeLower(Uri.parse(url == null ? "" : url.trim()).getScheme());
            return "http".equals(scheme) || "https".equals(scheme);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isMelravanHost(String host) {
        if (host == null || host.isEmpty()) {
            return false;
        }
        // The dot before the suffix lets api.shop.example match, while myshop.example does not.
        if (host.equals(FALLBACK_HOST) || host.endsWith("." + FALLBACK_HOST)) {
            return true;
        }
        try {
            // When MAIN_DOMAIN has no host, this gives an empty string, which the isEmpty test
            // rejects; any thrown error also gives false.
            String configured = safeLower(Uri.parse(Constant.MAIN_DOMAIN).getHost());
            return !configured.isEmpty()
                    && (host.equals(configured) || host.endsWith("." + configured));
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isTrustedMelravanUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        String scheme = safeLower(uri.getScheme());
        String host = safeLower(uri.getHost());
        // Plain http fails even when the host matches.
        return HTTPS.equals(scheme) && isMelravanHost(host);
    }

    public static boolean isTrustedMelravanUrl(String url) {
        try {
            return isTrustedMelravanUri(Uri.parse(url == null ? "" : url.trim()));
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isTrustedOrigin(String origin) {
        return isTrustedMelravanUrl(origin);
    }

    /**
     * Appends a trailing slash, then falls back to the fixed root page when MAIN_DOMAIN is blank
     * or fails the https and host test.
     */
    private static String normalizeMainDomain() {
        String domain = Constant.MAIN_DOMAIN;
        if (domain == null || domain.trim().isEmpty()) {
            return "https://shop.example/";
        }
        if (!domain.endsWith("/")) {
            domain = domain + "/";
        }
        if (!isTrustedMelravanUrl(domain)) {
            return "https://shop.example/";
        }
        return domain;
    }

    private static String safeLower(String value) {
        return value == null ? "" : value.trim().toLowerCase();
    }

    public static boolean shouldOpenExternally(Context context, String url) {
        if (url == null || url.trim().isEmpty()) {
            return false;
        }
        // Own-domain URLs return false before any preference is read.
        if (isTrustedMelravanUrl(url)) {
            return false;
        }

        try {
            Uri uri = Uri.parse(url.trim());
            String scheme = safeLower(uri.getScheme());

            // Block insecure and dangerous schemes
            if (!HTTPS.equals(scheme)) {
                return false;
            }

            // Check whitelist of configured intent domains
            new AppPreferences(context);
            String domainsJson = AppPreferences.getString("intentDomains");
            if (domainsJson == null || domainsJson.trim().isEmpty()) {
                return false;
            }

            // The preference must hold a JSON array of strings; a non-string element makes
            // getAsString throw, and the catch below logs that and returns false.
            JsonElement el = JsonParser.parseString(domainsJson);
            if (!(el instanceof JsonArray)) {
                return false;
            }
            JsonArray arr = el.getAsJsonArray();
            String host = safeLower(uri.getHost());
            for (int i = 0; i < arr.size(); i++) {
                String configuredDomain = safeLower(arr.get(i).getAsString());
                configuredDomain = stripSchemeAndPath(configuredDomain);
                // Entries that reduce to empty are skipped, so they match nothing; an entry
                // example.org matches both example.org and m.example.org.
                if (!configuredDomain.isEmpty() &&
                        (host.equals(configuredDomain) || host.endsWith("." + configuredDomain))) {
                    return true;
                }
            }
            return false;
        } catch (Throwable t) {
            Log.w(TAG, "External URL whitelist parsing failed", t);
            return false;
        }
    }

    private static String stripSchemeAndPath(String url) {
        if (url == null) return "";
        String lower = url.trim().toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            try {
                return safeLower(Uri.parse(lower).getHost());
            } catch (Throwable ignored) {
                return "";
            }
        }
        int slash = lower.indexOf('/');
        return slash >= 0 ? lower.substring(0, slash) : lower;
    }

    /**
     * Returns the argument unchanged, without trimming, when it passes isTrustedMelravanUrl;
     * otherwise, null included, it returns the normalized main domain.
     */
    public static String trustedInitialUrl(String urlOrNull) {
        if (isTrustedMelravanUrl(urlOrNull)) {
            return urlOrNull;
        }
        return normalizeMainDomain();
    }
}
