/*
 * Decides what the dashboard WebView may load and connects each finished page to the native side.
 * In mode 0 it serves windows made in WebDashboardChromeClient.onCreateWindow: every navigation
 * there is consumed and handed to MainActivity.openPopupUrl with the opener WebView. In mode 1 it
 * serves the main WebView: routeUrl either lets a URL load, sends it to another app or blocks it,
 * and onPageFinished fades the splash, injects the JavaScript bridge, clears order alerts on order
 * pages and stops the refresh spinner. owner and host change type with the mode, so each path
 * casts them to what its constructor stored.
 */
package app.printer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melravan.store.R;
import com.melravan.store.ui.MainActivity;
import com.melravan.store.web.StoreNameCallback;
import com.melravan.store.web.WebViewSecurityPolicy;

import prefs.AppPreferences;
import support.AppHelper;

public final class UrlWebViewClient extends WebViewClient {
    /**
     * Holds the WebDashboardChromeClient in mode 0 and the MainActivity in mode 1.
     */
    public final Object owner;

    /**
     * Holds the opener WebView in mode 0 and a Context in mode 1. routeUrl and openExternal cast
     * it to Context, so they only work on mode 1 paths.
     */
    public final Object host;
    /**
     * 0 means a popup window and 1 the main WebView; only the second constructor sets 1.
     */
    public int mode = 0;
    public UrlWebViewClient(WebDashboardChromeClient chromeClient, WebView view) {
        owner = chromeClient;
        host = view;
    }
    public UrlWebViewClient(MainActivity activity, Context context) {
        mode = 1;
        owner = activity;
        host = context;
        new AppPreferences(context);
    }
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // In a popup, every request is consumed by returning true and then forwarded. A null
        // request or URL forwards an empty string.
        switch (mode) {
            case 0: {
                String url = request != null && request.getUrl() != null ? request.getUrl().toString() : "";
                MainActivity.openPopupUrl(((WebDashboardChromeClient)owner).activity, (WebView)host, url);
                return true;
            }
        }
        // A null request or URL returns false, which lets the WebView load as usual.
        return request != null && request.getUrl() != null ? routeUrl(request.getUrl().toString()) : false;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        switch (mode) {
            case 0: {
                MainActivity.openPopupUrl(((WebDashboardChromeClient)owner).activity, (WebView)host, url);
                return true;
            }
        }
        return routeUrl(url);
    }

    /**
     * Returns true to stop the WebView from loading url and false to let it load. A blank URL is
     * swallowed, a URL passing isTrustedMelravanUrl loads in place, one matched by
     * shouldOpenExternally goes to another app, and any remaining http or https URL is blocked and
     * logged. Anything else is also sent to another app, so a non-web link such as tel: ends in
     * openExternal through one branch or the other.
     */
    public boolean routeUrl(String url) {
        Log.d("h", "shouldOverrideUrlLoading: " + url);

        if (url == null || url.trim().isEmpty()) {
            return true;
        }

        // This check comes first, so URLs that pass it stay in the WebView even if
        // shouldOpenExternally would match them.
        if (WebViewSecurityPolicy.isTrustedMelravanUrl(url)) {
            return false;
        }
        if (WebViewSecurityPolicy.shouldOpenExternally((Context) host, url)) {
            openExternal(url);
            return true;
        }

        if (WebViewSecurityPolicy.isHttpOrHttps(url)) {
            Log.w("h", "Blocked untrusted WebView URL: " + url);
            return true;
        }

        openExternal(url);
        return true;
    }

    /**
     * Runs after each finished page in mode 1. Nothing is injected unless the passed url passes
     * the policy check. The store name read also requires view.getUrl() to pass, which is checked
     * separately from url.
     */
    public void injectBridge(WebView view, String url) {
        if (!WebViewSecurityPolicy.isTrustedMelravanUrl(url)) {
            Log.w("h", "Skipped Android bridge injection for untrusted URL: " + url);
            return;
        }

        String currentUrl = view != null ? view.getUrl() : "";
        if (view != null && WebViewSecurityPolicy.isTrustedMelravanUrl(currentUrl)) {
            // Reads the storeName item from localStorage and passes the result to
            // StoreNameCallback.
            view.evaluateJavascript("javascript:window.localStorage.getItem('storeName')", new StoreNameCallback());
        }

        if (view == null) {
            return;
        }

        // Installs a script, once per page via a window flag and only if
        // window.Android.getNativePushContext exists, that saves the native push context in 30-day
        // cookies and patches form submits, fetch and XMLHttpRequest. POSTs to URLs containing
        // words such as login, otp, auth, register or signup get token headers and extra body
        // fields. For example, a fetch POST to /api/Login with body {"phone":"1"} goes out as JSON
        // with platform, device_id, installation_id and any token added. Their responses, and any
        // tokens already in localStorage, are reported through onStoreOwnerLoggedIn, followed once
        // by refreshHomeAfterLogin after 450 ms.
        view.evaluateJavascript(
                "(function(){"
                        + "if(window.__MELRAVAN_ANDROID_LOGIN_PUSH_BRIDGE__)return;"
                        + "if(!window.Android||typeof window.Android.getNativePushContext!=='function')return;"
                        + "window.__MELRAVAN_ANDROID_LOGIN_PUSH_BRIDGE__=true;"
                        + "function ck(n,v){try{if(v!==undefined&&v!==null&&String(v)!==''){document.cookie=n+'='+encodeURIComponent(String(v))+';path=/;max-age=2592000;SameSite=Lax';}}catch(e){}}"
                        + "function store(c){try{c=c||{};var t=c.push_token||c.fcm_token||c.device_token||'';ck('push_platform',c.platform||'android-store-webview');ck('fcm_platform',c.platform||'android-store-webview');ck('push_device_id',c.device_id||'');ck('fcm_device_id',c.device_id||'');ck('push_installation_id',c.installation_id||'');ck('fcm_installation_id',c.installation_id||'');if(t){ck('push_token',t);ck('fcm_token',t);}}catch(e){}}"
                        + "function ctx(){try{var c=JSON.parse(window.Android.getNativePushContext()||'{}')||{};if(!(c.push_token||c.fcm_token||c.device_token)&&typeof window.Android.refreshNativePushToken==='function'){var t=window.Android.refreshNativePushToken()||'';if(t){c.push_token=t;c.fcm_token=t;c.device_token=t;}}store(c);return c;}catch(e){return {};}}"
                        + "function match(u){u=String(u||'').toLowerCase();return u.indexOf('login')!==-1||u.indexOf('otp')!==-1||u.indexOf('auth')!==-1||u.indexOf('register')!==-1||u.indexOf('registration')!==-1||u.indexOf('signup')!==-1||u.indexOf('store-owner')!==-1||u.indexOf('store_registration')!==-1;}"
                        + "function enrich(o){var c=ctx(),t=c.push_token||c.fcm_token||c.device_token||'';o=o||{};o.platform='android-store-webview';o.app_platform='android-store-webview';o.device_id=c.device_id||o.device_id||'';o.installation_id=c.installation_id||o.installation_id||'';o.from_store_webview=true;o.native_webview=true;if(t){o.push_token=t;o.fcm_token=t;o.device_token=t;}return o;}"
                        + "function persist(d){try{if(!d)return;var x=d.data||d.user||d,p={};p.auth_token=d.auth_token||d.token||d.access_token||x.auth_token||x.token||x.access_token||'';p.user_id=d.user_id||d.id||x.user_id||x.id||'';if((p.auth_token||p.user_id)&&window.Android&&typeof window.Android.onStoreOwnerLoggedIn==='function'){window.Android.onStoreOwnerLoggedIn(JSON.stringify(p));if(typeof window.Android.refreshHomeAfterLogin==='function'&&!window.__MELRAVAN_HOME_REFRESH_AFTER_LOGIN__){window.__MELRAVAN_HOME_REFRESH_AFTER_LOGIN__=true;setTimeout(function(){try{window.Android.refreshHomeAfterLogin(String(p.user_id||''));}catch(_e){}},450);}}}catch(e){}}"
                        + "function enrichForm(form){try{if(!form)return;var o=enrich({});Object.keys(o).forEach(function(k){var el=form.querySelector('[name=\\\"'+k+'\\\"]');if(!el){el=document.createElement('input');el.type='hidden';el.name=k;form.appendChild(el);}el.value=o[k]||'';});}catch(e){}}"
                        + "function patchForms(){try{document.addEventListener('submit',function(e){try{var f=e&&e.target;if(f&&String(f.method||'GET').toUpperCase()==='POST'&&match(f.action||location.href)){enrichForm(f);}}catch(_e){}},true);var P=window.HTMLFormElement&&window.HTMLFormElement.prototype;if(P&&!P.__MELRAVAN_NATIVE_PUSH_SUBMIT__){var rawSubmit=P.submit;P.submit=function(){try{if(String(this.method||'GET').toUpperCase()==='POST'&&match(this.action||location.href)){enrichForm(this);}}catch(_e){}return rawSubmit.apply(this,arguments);};if(P.requestSubmit){var rawRequestSubmit=P.requestSubmit;P.requestSubmit=function(){try{if(String(this.method||'GET').toUpperCase()==='POST'&&match(this.action||location.href)){enrichForm(this);}}catch(_e){}return rawRequestSubmit.apply(this,arguments);};}P.__MELRAVAN_NATIVE_PUSH_SUBMIT__=true;}}catch(e){}}"
                        + "try{ctx();patchForms();}catch(e){}"
                        + "var F=window.fetch;if(F){window.fetch=function(input,init){try{var url=(typeof input==='string')?input:(input&&input.url)||'',m=String((init&&init.method)||'GET').toUpperCase();init=init||{};if(m==='POST'&&match(url)){var h=new Headers(init.headers||{}),c=ctx(),t=c.push_token||c.fcm_token||c.device_token||'';if(t){h.set('X-Push-Token',t);h.set('X-Fcm-Token',t);}h.set('X-Push-Platform','android-store-webview');h.set('X-App-Platform','android-store-webview');if(c.device_id)h.set('X-Device-Id',c.device_id);if(c.installation_id)h.set('X-Installation-Id',c.installation_id);init.headers=h;var b=init.body;if(b instanceof FormData){var o=enrich({});Object.keys(o).forEach(function(k){try{b.set(k,o[k]);}catch(_){b.append(k,o[k]);}});}else if(b instanceof URLSearchParams){var o2=enrich({});Object.keys(o2).forEach(function(k){b.set(k,o2[k]);});}else if(typeof b==='string'){try{init.body=JSON.stringify(enrich(JSON.parse(b||'{}')));h.set('Content-Type','application/json');}catch(_){try{var s=new URLSearchParams(b),o3=enrich({});Object.keys(o3).forEach(function(k){s.set(k,o3[k]);});init.body=s.toString();}catch(__){}}}else{h.set('Content-Type','application/json');init.body=JSON.stringify(enrich({}));}}}catch(e){}var p=F.apply(this,arguments.length===1?[input]:[input,init]);try{return p.then(function(r){try{var u=(typeof input==='string')?input:(input&&input.url)||'';if(match(u))r.clone().json().then(persist).catch(function(){});}catch(e){}return r;});}catch(e){return p;}};}"
                        + "var X=window.XMLHttpRequest;if(X){window.XMLHttpRequest=function(){var x=new X(),op=x.open,se=x.send,u='',m='';x.open=function(mm,uu){m=String(mm||'GET').toUpperCase();u=String(uu||'');return op.apply(x,arguments);};x.send=function(b){try{if(m==='POST'&&match(u)){var c=ctx(),t=c.push_token||c.fcm_token||c.device_token||'';if(t){x.setRequestHeader('X-Push-Token',t);x.setRequestHeader('X-Fcm-Token',t);}x.setRequestHeader('X-Push-Platform','android-store-webview');x.setRequestHeader('X-App-Platform','android-store-webview');if(c.device_id)x.setRequestHeader('X-Device-Id',c.device_id);if(c.installation_id)x.setRequestHeader('X-Installation-Id',c.installation_id);if(b instanceof FormData){var o=enrich({});Object.keys(o).forEach(function(k){try{b.set(k,o[k]);}catch(_){b.append(k,o[k]);}});}else if(typeof b==='string'){try{b=JSON.stringify(enrich(JSON.parse(b||'{}')));x.setRequestHeader('Content-Type','application/json');}catch(_){try{var s=new URLSearchParams(b),o2=enrich({});Object.keys(o2).forEach(function(k){s.set(k,o2[k]);});b=s.toString();}catch(__){}}}}}catch(e){}x.addEventListener('load',function(){try{if(match(u))persist(JSON.parse(x.responseText||'{}'));}catch(e){}});return se.call(x,b);};return x;};}"
                        + "try{var token=localStorage.getItem('auth_token')||localStorage.getItem('token')||localStorage.getItem('access_token')||'',uid=localStorage.getItem('user_id')||localStorage.getItem('id')||'';if((token||uid)&&window.Android&&typeof window.Android.onStoreOwnerLoggedIn==='function')window.Android.onStoreOwnerLoggedIn(JSON.stringify({auth_token:token,user_id:uid}));}catch(e){}"
                        + "})();",
                null
        );
    }

    /**
     * NEW_TASK is required because host may not be an Activity. Any failure, such as no app
     * handling the scheme, is only logged.
     */
    public void openExternal(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ((Context) host).startActivity(intent);
        } catch (Throwable exception) {
            Log.w("h", "Unable to open external URL", exception);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        switch (mode) {
            case 1: {
                Animation fadeOut;
                // The splash fade runs only on a normal load; a swipe reload sets reloadPending
                // first and skips it. The listener's start hides the progress bar and its end
                // reveals the WebView.
                if (!((MainActivity) owner).reloadPending) {
                    fadeOut = AnimationUtils.loadAnimation((MainActivity) owner, R.anim.fade_out);
                    ((MainActivity) owner).splashImage.startAnimation(fadeOut);
                    fadeOut.setAnimationListener(new RefreshAnimationListener(0, this));
                }
                injectBridge(view, url);
                // When a URL that passes the policy check and contains /order/ finishes loading,
                // the pending order alert is cleared and the alert audio stopped. Blank URLs are
                // ruled out first.
                if (!MainActivity.isBlank(url) && WebViewSecurityPolicy.isTrustedMelravanUrl(url) && url.contains("/order/")) {
                    AppHelper.clearPendingOrderAlert(((MainActivity) owner).getApplicationContext());
                    MainActivity.stopOrderAlertAudio("webview-order-page-finished");
                }
                ((MainActivity) owner).swipeRefresh.setRefreshing(false);
            }
            break;
            // Popup clients (mode 0) keep the default page-finished behaviour.
            default:
                super.onPageFinished(view, url);
                break;
        }
    }
}
