package messaging

import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.melravan.store.ui.MainActivity
import prefs.AppPreferences
import java.util.concurrent.TimeUnit

/**
 * Starts Firebase from the app's resources and holds the push token code: a fresh token is stored
 * as fcm_token and registered with the store API.
 */
class FirebaseBootstrap(context: Context) {
    init {
        MainActivity.firebaseApp = FirebaseApp.getApps(context).firstOrNull() ?: FirebaseApp.initializeApp(context)
    }

    companion object {
        private const val TAG = "FirebaseBootstrap"

        /** Asks Firebase for the token; when one comes it is stored and registered. */
        @JvmStatic
        fun refreshToken(context: Context, source: String) {
            try {
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    val token = if (task.isSuccessful) task.result else null
                    if (storeToken(context, token)) {
                        MainActivity.registerPushToken(context, source)
                    } else {
                        Log.w(TAG, "FCM token refresh gave no token, source=$source", task.exception)
                    }
                }
            } catch (e: Throwable) {
                Log.w(TAG, "FCM token refresh unavailable, source=$source", e)
            }
        }

        /** Waits at most timeoutMs for the token; returns it, or null when none came. */
        @JvmStatic
        fun fetchToken(context: Context, source: String, timeoutMs: Long): String? {
            return try {
                val token = Tasks.await(FirebaseMessaging.getInstance().token, timeoutMs, TimeUnit.MILLISECONDS)
                if (storeToken(context, token)) token else null
            } catch (e: Throwable) {
                Log.w(TAG, "FCM token fetch failed, source=$source", e)
                null
            }
        }

        private fun storeToken(context: Context, token: String?): Boolean {
            if (token.isNullOrBlank()) return false
            AppPreferences(context)
            AppPreferences.putString("fcm_token", token)
            AppPreferences.putBoolean("token_available", true)
            return true
        }
    }
}
