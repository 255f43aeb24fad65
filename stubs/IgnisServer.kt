// Stand-in for the Ignis server (https://chat.example) and the voice server
// (wss://voice.example/ws/voice), on 127.0.0.1 over plain HTTP and WebSocket. It keeps each
// number's access status, which an operator decides, pushes SMS commands on a phone's command
// channel, and answers voice turns. It does no speech recognition and no speech synthesis: the
// transcript and reply tell the length and level of the audio received, and the reply's audio is
// that same audio sent back.
package stubs

import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.sqrt
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class IgnisServer {
    val server = MockWebServer()
    private val statuses = ConcurrentHashMap<String, String>()
    private val channels = ConcurrentHashMap<String, WebSocket>()

    /** Starts on [port] (0 picks a free one) and returns the base URL, e.g. http://127.0.0.1:8080. */
    fun start(port: Int = 0): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        server.start(java.net.InetAddress.getByName("127.0.0.1"), port)
        return server.url("/").toString().trimEnd('/')
    }

    fun shutdown() = server.shutdown()

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val phone = url.queryParameter("phone")
        return when ("${request.method} ${url.encodedPath}") {
            "POST /api/auth/register" -> status(JSONObject(request.body.clone().readUtf8()).getString("phone"))
            "GET /api/auth/status" -> if (phone == null) MockResponse().setResponseCode(400) else status(phone)
            "POST /admin/status" -> {
                val decided = url.queryParameter("status")
                if (phone == null || decided !in listOf("approved", "rejected", "pending")) MockResponse().setResponseCode(400)
                else { statuses[phone] = decided!!; json(JSONObject().put("phone", phone).put("status", decided)) }
            }
            "POST /admin/sms" -> {
                val channel = phone?.let { channels[it] } ?: return MockResponse().setResponseCode(404)
                val body = JSONObject(request.body.clone().readUtf8())
                channel.send(JSONObject().put("type", "sms").put("to", body.getString("to")).put("text", body.getString("text")).toString())
                json(JSONObject().put("sent", true))
            }
            "GET /ws/commands" -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { channels[phone ?: ""] = webSocket }
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    channels.remove(phone ?: "", webSocket)
                    webSocket.close(1000, null)
                }
            })
            "GET /ws/voice" -> MockResponse().withWebSocketUpgrade(VoiceTurns())
            else -> MockResponse().setResponseCode(404)
        }
    }

    /** A number that the operator has not decided yet is pending. */
    private fun status(phone: String) = json(JSONObject().put("status", statuses.getOrPut(phone) { "pending" }))

    private fun json(body: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    /** One voice turn per audio message: transcript, reply, audio and done, all from the audio received. */
    private class VoiceTurns : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = JSONObject(text)
            if (msg.optString("type") != "audio") return
            val wav = Base64.getDecoder().decode(msg.getString("data"))
            val byteRate = littleEndian(wav, 28, 4)
            val samples = (44 until wav.size - 1 step 2).map { littleEndian(wav, it, 2).toShort().toDouble() }
            val seconds = "%.1f".format(java.util.Locale.ROOT, (wav.size - 44).toDouble() / byteRate)
            val level = if (samples.isEmpty()) 0 else sqrt(samples.sumOf { it * it } / samples.size).toInt()
            webSocket.send(JSONObject().put("type", "transcript").put("text", "$seconds s de áudio, nível $level").toString())
            webSocket.send(JSONObject().put("type", "reply").put("text", "Recebi $seconds s de áudio com nível $level.").toString())
            webSocket.send(JSONObject().put("type", "audio").put("data", msg.getString("data")).put("format", "audio/wav").toString())
            webSocket.send(JSONObject().put("type", "done").toString())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }

        private fun littleEndian(b: ByteArray, at: Int, n: Int) = (0 until n).fold(0) { v, i -> v or ((b[at + i].toInt() and 0xFF) shl (8 * i)) }
    }
}

fun main(args: Array<String>) {
    val url = IgnisServer().start(args.firstOrNull()?.toInt() ?: 8080)
    println("Ignis stand-in at $url")
}
