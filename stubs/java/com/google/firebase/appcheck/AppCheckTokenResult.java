// Stand-in for Firebase App Check's token result (its interop library is not served).
package com.google.firebase.appcheck;

public abstract class AppCheckTokenResult {
    public abstract String getToken();
}
