package com.google.firebase.database.android;

import com.google.firebase.appcheck.AppCheckTokenResult;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.database.core.TokenProvider;

import tasks.FailureListener;
import tasks.SuccessListener;

// Forwards token task callbacks to the token providers; o names the one callback an instance is
// added as: 0 App Check success, 1 App Check failure, 2 auth success, 3 auth failure.
public final class b_2 implements SuccessListener, FailureListener {

    /**
     * Fixed at construction. p is passed unchanged to whichever provider handles the callback.
     */
    public final int o;

    public final TokenProvider.GetTokenCompletionListener p;

    public b_2(TokenProvider.GetTokenCompletionListener getTokenCompletionListener, int i) {
        this.o = i;
        this.p = getTokenCompletionListener;
    }

    @Override
    public void onFailure(Exception exc) {
        // Only o equal to 1 sends failures to the App Check provider; every other value goes to
        // the auth provider.
        switch (this.o) {
            case 1:
                AndroidAppCheckTokenProvider.a(this.p, exc);
                break;
            default:
                AndroidAuthTokenProvider.f(this.p, exc);
                break;
        }
    }

    @Override
    public void onSuccess(Object obj) {
        // Only o equal to 0 casts the result to AppCheckTokenResult; any other value casts it to
        // GetTokenResult.
        switch (this.o) {
            case 0:
                AndroidAppCheckTokenProvider.c(this.p, (AppCheckTokenResult) obj);
                break;
            default:
                AndroidAuthTokenProvider.a(this.p, (GetTokenResult) obj);
                break;
        }
    }
}
