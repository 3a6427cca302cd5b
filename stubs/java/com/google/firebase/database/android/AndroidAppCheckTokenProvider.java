// Stand-in for Firebase Database's App Check token provider: hands a token result to the listener.
package com.google.firebase.database.android;

import com.google.firebase.appcheck.AppCheckTokenResult;
import com.google.firebase.database.core.TokenProvider;

public final class AndroidAppCheckTokenProvider {
    private AndroidAppCheckTokenProvider() {
    }

    public static void a(TokenProvider.GetTokenCompletionListener listener, Exception exception) {
        listener.onError(exception.getMessage());
    }

    public static void c(TokenProvider.GetTokenCompletionListener listener, AppCheckTokenResult result) {
        listener.onSuccess(result.getToken());
    }
}
