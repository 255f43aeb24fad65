package dev.garreren.jarvis

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * Listens for the app's names with Android's SpeechRecognizer, continuously, and tells
 * MainActivity when one is heard. MainActivity pauses it for the length of a voice session.
 */
class WakeWordService : Service() {

    companion object {
        private val WAKE_WORDS = listOf("jarvis", "ignis")
        private var instance: WakeWordService? = null

        fun isRunning(): Boolean = instance != null
        fun getInstance(): WakeWordService? = instance
    }

    private var recognizer: SpeechRecognizer? = null
    private var onWakeWordDetected: (() -> Unit)? = null
    private var paused = false
    /** Set once a wake word is reported, so that one pass of the recognizer reports it once. */
    private var heard = false

    private val recognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)

    fun setOnWakeWordDetected(listener: () -> Unit) { onWakeWordDetected = listener }

    fun pauseDetector() {
        paused = true
        recognizer?.cancel()
    }

    fun resumeDetector() {
        if (!paused) return
        paused = false
        listen()
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        startInForeground(this, 1, "wake_word", "A ouvir \"Jarvis\"")
        recognizer = SpeechRecognizer.createSpeechRecognizer(this).apply {
            setRecognitionListener(object : RecognitionListener {
                override fun onResults(results: Bundle?) { check(results); listen() }
                override fun onPartialResults(partialResults: Bundle?) { check(partialResults) }
                override fun onError(error: Int) { listen() }
                override fun onReadyForSpeech(params: Bundle?) {}
                override fun onBeginningOfSpeech() {}
                override fun onRmsChanged(rmsdB: Float) {}
                override fun onBufferReceived(buffer: ByteArray?) {}
                override fun onEndOfSpeech() {}
                override fun onEvent(eventType: Int, params: Bundle?) {}
            })
        }
        listen()
    }

    private fun listen() {
        if (paused) return
        heard = false
        recognizer?.startListening(recognizerIntent)
    }

    private fun check(results: Bundle?) {
        val texts = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) ?: return
        val found = texts.any { text -> WAKE_WORDS.any { text.lowercase().contains(it) } }
        if (found && !heard) {
            heard = true
            onWakeWordDetected?.invoke()
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        recognizer?.destroy()
        recognizer = null
        instance = null
        super.onDestroy()
    }
}

/** Makes [service] a foreground service, with an ongoing notification on its own channel. */
internal fun startInForeground(service: Service, id: Int, channelId: String, text: String) {
    val manager = service.getSystemService(NotificationManager::class.java)
    manager.createNotificationChannel(NotificationChannel(channelId, text, NotificationManager.IMPORTANCE_LOW))
    val notification = Notification.Builder(service, channelId)
        .setSmallIcon(R.drawable.ic_mic)
        .setContentTitle(service.getString(R.string.app_name))
        .setContentText(text)
        .setOngoing(true)
        .build()
    service.startForeground(id, notification)
}
