package socket

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.messaging.RemoteMessage
import com.melravan.store.Service.FirebaseMessageService
import network.ApiClient
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import prefs.AppPreferences
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * The live connection of the signed-in store owner to the store's realtime server, at
 * "socket?user_id=" under the store API's base URL. Each text message is a JSON object of order
 * fields and is handled as an FCM order is; it carries has_socket, so the notification is posted
 * by this path.
 */
object SocketManager {
    private const val TAG = "SocketManager"
    private val client: OkHttpClient by lazy { OkHttpClient.Builder().pingInterval(30, TimeUnit.SECONDS).build() }
    private var socket: WebSocket? = null
    private var userId: String? = null

    @JvmStatic
    @Synchronized
    fun connect(context: Context, userId: String?) {
        if (userId.isNullOrBlank()) return
        if (socket != null && userId == this.userId) return
        disconnect()
        val appContext = context.applicationContext
        AppPreferences(appContext)
        val base = ApiClient.getInstance().baseUrl
        val request = Request.Builder().url(base + "socket?user_id=" + URLEncoder.encode(userId, "UTF-8")).build()
        this.userId = userId
        socket = client.newWebSocket(request, OrderListener(appContext))
        Log.d(TAG, "connecting realtime socket for user=$userId")
    }

    @JvmStatic
    @Synchronized
    fun disconnect() {
        socket?.close(1000, null)
        socket = null
        userId = null
    }

    @Synchronized
    private fun forget(webSocket: WebSocket) {
        // A dropped connection is forgotten, so the next connect opens a new one.
        if (socket === webSocket) {
            socket = null
            userId = null
        }
    }

    private class OrderListener(private val context: Context) : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val data = HashMap<String, String>()
            try {
                val json = JSONObject(text)
                for (key in json.keys()) {
                    data[key] = json.get(key).toString()
                }
            } catch (e: Exception) {
                Log.w(TAG, "Ignoring realtime message that is not a JSON object", e)
                return
            }
            data["has_socket"] = "yes"
            val message = RemoteMessage.Builder("realtime-socket").setData(data).build()
            Handler(Looper.getMainLooper()).post { SocketOrderService(context).onMessageReceived(message) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.w(TAG, "realtime socket failed", t)
            forget(webSocket)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            forget(webSocket)
        }
    }

    /** The FCM message handler, run on the application context for an order from the socket. */
    private class SocketOrderService(context: Context) : FirebaseMessageService() {
        init {
            attachBaseContext(context)
        }
    }
}
