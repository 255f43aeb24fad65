package dev.garreren.jarvis

import android.os.Bundle
import android.speech.SpeechRecognizer
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

class WakeWordTest : AppTest() {
    private fun heard(text: String) = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        .triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) })

    @Test fun aWakeWordStartsAVoiceSessionAndTheDetectorListensAgainAtIdle() {
        val controller = approvedApp()
        controller.pause().resume()
        val intent = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component!!.className == WakeWordService::class.java.name }
        val service = Robolectric.buildService(WakeWordService::class.java, intent).create().startCommand(0, 1)
        assertTrue(WakeWordService.isRunning())
        controller.pause().resume()
        val voice = controller.get().handVoiceService()

        heard("que horas são")
        assertFalse(voice.isActive())
        heard("Jarvis, que horas são")
        assertTrue(voice.isActive())

        // Idle again, by a tap: the detector listens again, so the next wake word is heard.
        waitFor("listening") { voice.state == VoiceService.VoiceState.LISTENING }
        controller.get().bridge().onTap()
        waitFor("idle") { !voice.isActive() }
        heard("olá ignis")
        assertTrue(voice.isActive())
        service.destroy()
        assertFalse(WakeWordService.isRunning())
    }
}
