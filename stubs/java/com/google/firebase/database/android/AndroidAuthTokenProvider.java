// Stand-in for Firebase Database's auth token provider: hands a token result to the listener.
package com.google.firebase.database.android;

import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.database.core.TokenProvider;

public final class AndroidAuthTokenProvider {
    private AndroidAuthTokenProvider() {
    }

    public static void a(TokenProvider.GetTokenCompletionListener listener, GetTokenResult result) {
        listener.onSuccess(result.getToken());
    }

    public static void f(TokenProvider.GetTokenCompletionListener listener, Exception exception) {
        listener.onError(exception.getMessage());
    }
}
