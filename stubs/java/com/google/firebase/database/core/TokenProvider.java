// Stand-in for Firebase Database's token provider interface (the library is not used here).
package com.google.firebase.database.core;

public interface TokenProvider {
    interface GetTokenCompletionListener {
        void onSuccess(String token);

        void onError(String error);
    }
}
