package dev.garreren.jarvis

import android.Manifest
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.IBinder
import android.telephony.SmsManager
import androidx.core.content.ContextCompat
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Keeps the Ignis server's command channel open and carries out its commands on the phone:
 * `{"type":"sms","to":...,"text":...}` sends that SMS, when SEND_SMS is granted.
 */
class CommandService : Service() {

    private val client = OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build()
    private var ws: WebSocket? = null

    override fun onCreate() {
        super.onCreate()
        startInForeground(this, 2, "commands", "Ligado ao servidor")
        // The channel is on the Ignis server's host: https becomes wss, and http (the stand-in) ws.
        val phone = Uri.encode(AuthManager(this).phone ?: "")
        val url = AuthManager.baseUrl.replaceFirst("http", "ws") + "/ws/commands?phone=$phone"
        ws = client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val msg = try { JSONObject(text) } catch (e: Exception) { return }
                if (msg.optString("type") == "sms") sendSms(msg.optString("to"), msg.optString("text"))
            }
        })
    }

    private fun sendSms(to: String, text: String) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
            != PackageManager.PERMISSION_GRANTED) return
        @Suppress("DEPRECATION")
        SmsManager.getDefault().sendTextMessage(to, null, text, null, null)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        ws?.close(1000, null)
        ws = null
        client.dispatcher.executorService.shutdown()
        super.onDestroy()
    }
}
