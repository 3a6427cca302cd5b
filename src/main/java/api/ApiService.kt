/*
 * Declares three Retrofit calls on the store API: two form-encoded device registrations with the
 * same eleven form fields, one of them adding an Authorization header, and an image upload that
 * sends a raw body. Each method returns an unexecuted Call, so the caller decides when to run or
 * enqueue it.
 */
package api

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/** The store API: push device registration and item images. */
interface ApiService {
    @FormUrlEncoded
    @POST("api/store-owner/devices/register")
    fun registerDevice(
        @Header("Authorization") authorization: String,
        @Field("platform") platform: String,
        @Field("device_id") deviceId: String?,
        @Field("device_name") deviceName: String?,
        @Field("fcm_token") fcmToken: String,
        @Field("push_token") pushToken: String,
        @Field("device_token") deviceToken: String,
        @Field("token") token: String,
        @Field("app_platform") appPlatform: String,
        @Field("installation_device_id") installationDeviceId: String?,
        @Field("device_model") deviceModel: String?,
        @Field("notifications_enabled") notificationsEnabled: Boolean
    ): Call<ResponseBody>

    @FormUrlEncoded
    @POST("api/devices/guest-register")
    fun registerGuestDevice(
        @Field("platform") platform: String,
        @Field("device_id") deviceId: String?,
        @Field("device_name") deviceName: String?,
        @Field("fcm_token") fcmToken: String,
        @Field("push_token") pushToken: String,
        @Field("device_token") deviceToken: String,
        @Field("token") token: String,
        @Field("app_platform") appPlatform: String,
        @Field("installation_device_id") installationDeviceId: String?,
        @Field("device_model") deviceModel: String?,
        @Field("notifications_enabled") notificationsEnabled: Boolean
    ): Call<ResponseBody>

    /**
     * With no form or multipart encoding, the body goes out as given; a null authorization or
     * itemId leaves that header or query parameter out.
     */
    @POST("api/store-owner/item/image")
    fun uploadImage(
        @Header("Content-Type") contentType: String,
        @Header("Authorization") authorization: String?,
        @Query("item_id") itemId: String?,
        @Body body: RequestBody
    ): Call<ResponseBody>
}
