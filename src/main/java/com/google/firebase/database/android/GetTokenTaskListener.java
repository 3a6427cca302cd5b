package com.google.firebase.database.android;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.appcheck.AppCheckTokenResult;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.database.core.TokenProvider;

// Forwards token task callbacks to the token providers; kind names the one callback an instance is
// added as: 0 App Check success, 1 App Check failure, 2 auth success, 3 auth failure.
public final class GetTokenTaskListener implements OnSuccessListener<Object>, OnFailureListener {

    /**
     * Fixed at construction. listener is passed unchanged to whichever provider handles the
     * callback.
     */
    public final int kind;

    public final TokenProvider.GetTokenCompletionListener listener;

    public GetTokenTaskListener(TokenProvider.GetTokenCompletionListener listener, int kind) {
        this.kind = kind;
        this.listener = listener;
    }

    @Override
    public void onFailure(Exception exception) {
        // Only kind equal to 1 sends failures to the App Check provider; every other value goes to
        // the auth provider.
        switch (this.kind) {
            case 1:
                AndroidAppCheckTokenProvider.a(this.listener, exception);
                break;
            default:
                AndroidAuthTokenProvider.f(this.listener, exception);
                break;
        }
    }

    @Override
    public void onSuccess(Object result) {
        // Only kind equal to 0 casts the result to AppCheckTokenResult; any other value casts it to
        // GetTokenResult.
        switch (this.kind) {
            case 0:
                AndroidAppCheckTokenProvider.c(this.listener, (AppCheckTokenResult) result);
                break;
            default:
                AndroidAuthTokenProvider.a(this.listener, (GetTokenResult) result);
                break;
        }
    }
}
