package dev.garreren.jarvis

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.webkit.WebView
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

class VoiceTest : AppTest() {
    private var read = 0

    /** A 16 kHz microphone: half a second of speech at level 2000, then silence. */
    @Before fun microphone() {
        val microphone = object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(size / 16L)
                val level = if (read < 8000) 2000 else 0
                for (i in 0 until size) data[offset + i] = (if (i % 2 == 0) level else -level).toShort()
                read += size
                return size
            }
        }
        ShadowAudioRecord.setSourceProvider { microphone }
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(300, 0) }
    }

    private fun MainActivity.tap(fraction: Float) {
        val ui = findViewById<WebView>(R.id.uiView)
        // Robolectric's WebView provider takes no frame: the view gets its parent's, as on a device.
        val parent = ui.parent as android.view.View
        ui.right = parent.width
        ui.bottom = parent.height
        val now = SystemClock.uptimeMillis()
        ui.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10f, ui.height * fraction, 0))
    }

    /** The states that the page was given, each run of one state counted once. */
    private fun List<String>.states() = filter { it.startsWith("ignis.setState") }
        .map { it.substringAfter("('").substringBefore("')") }
        .fold(listOf<String>()) { seen, state -> if (seen.lastOrNull() == state) seen else seen + state }

    @Test fun aTapRunsAVoiceTurnWithTheServerAndASecondTapStopsIt() {
        val activity = approvedApp().get()
        val voice = activity.handVoiceService()
        activity.tap(0.5f)
        waitFor("a second listening, after the reply is played") { activity.pageCalls().states().count { it == "listening" } == 2 }
        val calls = activity.pageCalls()
        assertEquals(listOf("idle", "listening", "thinking", "speaking", "listening"), calls.states())
        val transcript = calls.single { it.startsWith("ignis.setTranscript") }
        assertTrue(transcript, transcript.matches(Regex("""ignis\.setTranscript\('"\d+\.\d s de áudio, nível \d+"'\)""")))
        assertTrue(calls.single { it.startsWith("ignis.setReply") }.startsWith("ignis.setReply('Recebi "))

        activity.tap(0.5f)
        waitFor("idle") { activity.pageCalls().lastOrNull() == "ignis.setState('idle')" }
        assertFalse(voice.isActive())
    }

    @Test fun tapsToggleOnlyAfterApprovalAndAboveTheBottomStrip() {
        grant(android.Manifest.permission.READ_PHONE_NUMBERS, android.Manifest.permission.RECORD_AUDIO)
        val controller = launch()
        val bridge = controller.get().bridge()
        controller.get().tap(0.5f)
        bridge.onTap()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(controller.get().pageCalls().isEmpty())

        operator("/admin/status?phone=912345678&status=approved")
        controller.get().typeNumber("912345678")
        waitFor("approval") { !controller.get().shows(R.id.authOverlay) }
        val voice = controller.get().handVoiceService()
        controller.get().tap(0.9f)
        assertFalse(voice.isActive())
        bridge.onTap()
        waitFor("listening") { controller.get().pageCalls().contains("ignis.setState('listening')") }
    }

    @Test fun destroyingTheActivityStopsTheSession() {
        val controller = approvedApp()
        val voice = controller.get().handVoiceService()
        controller.get().tap(0.5f)
        waitFor("listening") { voice.state == VoiceService.VoiceState.LISTENING }
        controller.destroy()
        assertFalse(voice.isActive())
    }

    @Test fun aGoodbyeEndsTheSessionAfterTheReplyAndTheNextSessionClosesItsSocket() {
        val scripted = MockWebServer()
        var firstClosed = false
        scripted.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { firstClosed = true; webSocket.close(1000, null) }
            override fun onMessage(webSocket: WebSocket, text: String) {
                webSocket.send("""{"type":"transcript","text":"Obrigado, adeus"}""")
                webSocket.send("""{"type":"reply","text":"Até já"}""")
                webSocket.send("""{"type":"done"}""")
            }
        }))
        val activity = approvedApp().get()
        activity.handVoiceService(scripted.url("/ws/voice").toString().replaceFirst("http", "ws"))
        activity.tap(0.5f)
        waitFor("idle after the reply") { activity.pageCalls().lastOrNull() == "ignis.setState('idle')" && activity.pageCalls().any { it.startsWith("ignis.setReply") } }
        assertEquals(listOf("idle", "listening", "thinking", "idle"), activity.pageCalls().states())

        scripted.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {}))
        activity.tap(0.5f)
        waitFor("a second listening") { activity.pageCalls().states().count { it == "listening" } == 2 }
        waitFor("the first socket's close") { firstClosed }
        scripted.shutdown()
    }

    @Test fun aStopOrAFailedConnectionEndsTheSessionAndSendsNothing() {
        val activity = approvedApp().get()
        val voice = activity.handVoiceService()
        activity.tap(0.5f)
        waitFor("speech") { read > 4000 }
        activity.tap(0.5f)
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("idle", "listening", "idle"), activity.pageCalls().states())
        assertFalse(voice.isActive())

        // Before any speech: the failure ends the session, and no recording starts again.
        read = 8000
        val failed = activity.handVoiceService()
        failed.startListening()
        waitFor("listening") { failed.state == VoiceService.VoiceState.LISTENING }
        standIn.shutdown()
        waitFor("the failure") { ShadowToast.getTextOfLatestToast()?.startsWith("Conexão falhou") == true }
        Thread.sleep(500)
        assertEquals(VoiceService.VoiceState.IDLE, failed.state)
    }
}
