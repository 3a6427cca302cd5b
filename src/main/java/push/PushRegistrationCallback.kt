package push

import android.util.Log
import okhttp3.ResponseBody
import prefs.AppPreferences
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Answer of a device registration: on success the registration key is kept, so the same
 * user/device/token is not sent again. kind 0 is a signed-in registration, 1 a guest one.
 */
class PushRegistrationCallback(
    private val kind: Int,
    private val source: String?,
    private val registrationContext: String
) : Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        response.body()?.close()
        if (response.isSuccessful) {
            val key = if (kind == 0) "push_registered_context" else "push_guest_registered_context"
            AppPreferences.putString(key, registrationContext)
            Log.d("PushRegistration", "device registered, kind=$kind, source=$source")
        } else {
            Log.w("PushRegistration", "device registration refused, code=${response.code()}, kind=$kind, source=$source")
        }
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        Log.w("PushRegistration", "device registration failed, kind=$kind, source=$source", t)
    }
}
