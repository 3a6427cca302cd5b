package network

import android.os.Handler
import android.os.Looper
import api.ApiService
import com.melravan.store.util.Constant
import prefs.AppPreferences
import retrofit2.Retrofit

/**
 * Retrofit client of the store API. The base URL is the stored "api_domain" when set, else the
 * store's own domain; answers are handed to the main thread.
 */
class ApiClient private constructor(val baseUrl: String) {
    private val service: ApiService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .build()
        .create(ApiService::class.java)

    fun getService(): ApiService = service

    companion object {
        private var instance: ApiClient? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): ApiClient {
            val stored = if (AppPreferences.isInitialized()) AppPreferences.getString("api_domain").trim() else ""
            val domain = stored.ifEmpty { Constant.MAIN_DOMAIN }
            val baseUrl = if (domain.endsWith("/")) domain else "$domain/"
            val current = instance
            if (current != null && current.baseUrl == baseUrl) return current
            return ApiClient(baseUrl).also { instance = it }
        }
    }
}
