/*
 * Runs a spoken conversation with a WebSocket server. It records the microphone, ends each
 * utterance with an energy-based voice activity check, sends it as base64 WAV inside JSON, and
 * plays the audio reply the server sends back. A volatile state value moves through IDLE,
 * CONNECTING, LISTENING, THINKING and SPEAKING, and every change is reported to the listener. In
 * continuous mode a new recording starts after each reply, until a goodbye word, stop(), a socket
 * failure or a microphone error ends it. A session counter makes callbacks from an older socket do
 * nothing.
 */
package dev.garreren.jarvis

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Every state change is reported through the listener on whatever thread made it: an OkHttp socket
 * thread, an IO coroutine or the main thread.
 */
class VoiceService(
    private val wsUrl: String = "wss://voice.example/ws/voice",
    private val listener: VoiceListener
) {
    companion object {
        private const val TAG = "VoiceService"
        private const val SAMPLE_RATE = 16000
        private const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        /**
         * After speech has been heard, the utterance ends once the input stays quiet for more than
         * this many milliseconds.
         */
        private const val VAD_SILENCE_DURATION_MS = 1800L
        /**
         * This limit applies only while no speech has been heard yet; it is measured from the
         * start of the recording.
         */
        private const val VAD_TIMEOUT_MS = 10000L
        /**
         * This is a root-mean-square amplitude on the 16-bit sample scale (up to 32767). A buffer
         * at or above it counts as speech.
         */
        private const val VAD_SILENCE_THRESHOLD = 800
        /**
         * These are matched as substrings of the lowercased transcript, so "goodbye" also matches
         * "bye", and they match inside longer words too.
         */
        private val GOODBYE_WORDS = listOf("tchau", "até mais", "adeus", "até logo", "bye", "goodbye", "xau")
    }

    enum class VoiceState { IDLE, CONNECTING, LISTENING, THINKING, SPEAKING }

    interface VoiceListener {
        fun onStateChanged(state: VoiceState)
        fun onTranscript(text: String)
        fun onReply(text: String)
        fun onError(error: String)
    }

    /**
     * A read timeout of 0 lets the socket wait without limit while the server prepares a reply.
     * The 30-second ping keeps an idle connection active.
     */
    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(30, TimeUnit.SECONDS)
        .build()

    private var ws: WebSocket? = null
    private var audioRecord: AudioRecord? = null
    private var mediaPlayer: MediaPlayer? = null
    private var playingFile: File? = null
    private var recordingJob: Job? = null
    /**
     * SupervisorJob keeps one failed recording or playback coroutine from cancelling the others
     * started on this scope.
     */
    private var scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var tempDir: File? = null

    @Volatile private var currentState = VoiceState.IDLE
    @Volatile private var continuousMode = false
    @Volatile private var goodbyeDetected = false
    /** Each connection and each stop() starts a new session; the callbacks of an earlier one are ignored. */
    @Volatile private var session = 0
    val state: VoiceState get() = currentState

    /**
     * If this is never called, playback falls back to java.io.tmpdir, or to /tmp when that
     * property is unset.
     */
    fun setTempDir(dir: File) { tempDir = dir }

    /**
     * Calls made while any session is active are ignored. Only a call from IDLE opens a new
     * connection.
     */
    fun startListening() {
        if (currentState != VoiceState.IDLE) return
        continuousMode = true
        goodbyeDetected = false
        setState(VoiceState.CONNECTING)
        connectAndRecord()
    }

    /**
     * The counter is raised before the close, so the onClosed callback that follows sees an old
     * session and changes nothing.
     */
    fun stop() {
        continuousMode = false
        stopRecording()
        stopPlayback()
        session++
        ws?.close(1000, "user_stop")
        ws = null
        setState(VoiceState.IDLE)
    }

    fun isActive(): Boolean = currentState != VoiceState.IDLE

    private fun setState(state: VoiceState) {
        currentState = state
        listener.onStateChanged(state)
    }

    private fun connectAndRecord() {
        val request = Request.Builder().url(wsUrl).build()
        // A socket left open by a turn that ended in IDLE (after a goodbye) is closed first, and
        // its callbacks are ignored from here on.
        ws?.close(1000, "new_session")
        // The listener below captures this value. Any callback whose captured value no longer
        // matches session returns without acting.
        val current = ++session
        ws = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (current != session) return
                Log.d(TAG, "WS connected")
                startRecording(webSocket)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (current != session) return
                try {
                    val msg = JSONObject(text)
                    when (msg.optString("type")) {
                        "transcript" -> {
                            val txt = msg.optString("text", "")
                            listener.onTranscript(txt)
                            val lower = txt.lowercase()
                            // A goodbye only turns off continuous mode. The current turn still
                            // finishes, and the state becomes IDLE after the reply, with the
                            // socket left open.
                            if (GOODBYE_WORDS.any { lower.contains(it) }) {
                                Log.i(TAG, "Goodbye detected: $txt")
                                goodbyeDetected = true
                                continuousMode = false
                            }
                            setState(VoiceState.THINKING)
                        }
                        "reply" -> listener.onReply(msg.optString("text", ""))
                        "audio" -> {
                            setState(VoiceState.SPEAKING)
                            val base64 = msg.optString("data", "")
                            val format = msg.optString("format", "audio/mpeg")
                            playAudioFull(base64, format, webSocket)
                        }
                        "done" -> {
                            // When audio has arrived, the state is already SPEAKING, so "done" is
                            // ignored here. The playback completion listener then chooses the next
                            // step instead.
                            if (currentState == VoiceState.THINKING) {
                                if (continuousMode) startRecording(webSocket)
                                else setState(VoiceState.IDLE)
                            }
                        }
                    }
                } catch (e: Exception) { Log.e(TAG, "WS message error", e) }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (current != session) return
                Log.e(TAG, "WS error: ${t.message}")
                listener.onError("Conexão falhou: ${t.message}")
                // The session ends here: nothing records again on the failed socket.
                continuousMode = false
                setState(VoiceState.IDLE)
            }

            // Logging happens before the session check, so closes of old sockets still appear in
            // the log.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.d(TAG, "WS closed")
                if (current != session) return
                if (currentState != VoiceState.IDLE) setState(VoiceState.IDLE)
            }
        })
    }

    /**
     * stopRecording() runs first, so only one AudioRecord and one recording loop exist at any
     * time, even when this method restarts itself.
     */
    private fun startRecording(webSocket: WebSocket) {
        stopRecording()
        // The buffer is at least 4096 bytes, which is 2048 samples, or 128 ms at 16 kHz mono
        // 16-bit. Each read and each VAD decision covers at most that much audio.
        val bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING).coerceAtLeast(4096)
        try {
            audioRecord = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize)
        } catch (e: SecurityException) {
            listener.onError("Sem permissão de microfone")
            setState(VoiceState.IDLE)
            return
        }
        if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
            listener.onError("Microfone indisponível")
            setState(VoiceState.IDLE)
            return
        }
        audioRecord?.startRecording()
        setState(VoiceState.LISTENING)

        recordingJob = scope.launch {
            // The buffer holds bufferSize / 2 shorts because each 16-bit sample takes two bytes.
            val buffer = ShortArray(bufferSize / 2)
            val pcmBuffer = ByteArrayOutputStream()
            var silenceStart: Long? = null
            var speechDetected = false
            val startTime = System.currentTimeMillis()
            try {
                // Energy-based voice activity detection: the utterance ends after sustained silence following speech
                while (isActive && currentState == VoiceState.LISTENING) {
                    val read = audioRecord?.read(buffer, 0, buffer.size) ?: break
                    if (read <= 0) continue
                    // Samples are written low byte first, as little-endian WAV expects. For
                    // example, -2 (0xFFFE) is written as 0xFE and then 0xFF.
                    for (i in 0 until read) {
                        val s = buffer[i].toInt()
                        pcmBuffer.write(s and 0xFF)
                        pcmBuffer.write((s shr 8) and 0xFF)
                    }
                    // The sum is a Long, since 2048 squares of up to 32768² (about 2.2e12 in
                    // total) would overflow an Int. For example, samples all at ±1000 give an RMS
                    // of 1000, which counts as speech.
                    var sum = 0L
                    for (i in 0 until read) sum += buffer[i].toLong() * buffer[i].toLong()
                    val rms = Math.sqrt(sum.toDouble() / read).toInt()
                    if (rms >= VAD_SILENCE_THRESHOLD) {
                        silenceStart = null
                        speechDetected = true
                    } else {
                        // The silence clock starts at the first quiet buffer and is reset by any
                        // loud one, so only an unbroken quiet stretch can end the utterance.
                        if (silenceStart == null) silenceStart = System.currentTimeMillis()
                        val silenceMs = System.currentTimeMillis() - silenceStart
                        if (speechDetected && silenceMs > VAD_SILENCE_DURATION_MS) break
                        // When no speech is heard within the timeout, continuous mode starts a
                        // fresh recording with a new timer. Otherwise the session goes idle.
                        if (!speechDetected && (System.currentTimeMillis() - startTime) > VAD_TIMEOUT_MS) {
                            Log.d(TAG, "No speech, timeout")
                            if (continuousMode) { stopRecordingHardware(); startRecording(webSocket) }
                            else setState(VoiceState.IDLE)
                            return@launch
                        }
                    }
                }
                stopRecordingHardware()
                // A loop ended by stop() or a failed connection sends nothing and sets no state.
                if (!isActive || currentState != VoiceState.LISTENING) return@launch
                // Quiet audio is never sent. A loop that ended without any speech either records
                // again or goes idle.
                if (speechDetected && pcmBuffer.size() > 0) {
                    val wav = pcmToWav(pcmBuffer.toByteArray(), SAMPLE_RATE, 1, 16)
                    val b64 = Base64.encodeToString(wav, Base64.NO_WRAP)
                    val msg = JSONObject().apply {
                        put("type", "audio")
                        put("data", b64)
                        put("format", "audio/wav")
                    }
                    webSocket.send(msg.toString())
                    setState(VoiceState.THINKING)
                    Log.d(TAG, "Sent ${wav.size} bytes")
                } else {
                    if (continuousMode) startRecording(webSocket)
                    else setState(VoiceState.IDLE)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Recording error", e)
                listener.onError("Erro: ${e.message}")
                setState(VoiceState.IDLE)
            }
        }
    }

    /**
     * Each step has its own try block, so a failing stop() still lets release() run and the field
     * is always cleared.
     */
    private fun stopRecordingHardware() {
        try { audioRecord?.stop() } catch (_: Exception) {}
        try { audioRecord?.release() } catch (_: Exception) {}
        audioRecord = null
    }

    private fun stopRecording() {
        recordingJob?.cancel()
        recordingJob = null
        stopRecordingHardware()
    }

    /**
     * This is safe to call when nothing is playing. It also deletes the file behind the last
     * player.
     */
    private fun stopPlayback() {
        try { mediaPlayer?.stop() } catch (_: Exception) {}
        try { mediaPlayer?.release() } catch (_: Exception) {}
        mediaPlayer = null
        playingFile?.delete()
    }

    /**
     * The base64 data is decoded and written to a temp file on the IO scope. The MediaPlayer is
     * created on the main thread, after any earlier playback has been stopped. prepareAsync() and
     * the prepared listener start playback without blocking.
     */
    private fun playAudioFull(base64Data: String, format: String, webSocket: WebSocket) {
        scope.launch {
            try {
                val audioBytes = Base64.decode(base64Data, Base64.DEFAULT)
                // Any format that contains "wav" gets a .wav file. Every other format, the default
                // audio/mpeg included, is saved as .mp3.
                val ext = if (format.contains("wav")) ".wav" else ".mp3"
                val dir = tempDir ?: File(System.getProperty("java.io.tmpdir") ?: "/tmp")
                val tempFile = File.createTempFile("ignis_tts_", ext, dir)
                tempFile.outputStream().use { it.write(audioBytes) }
                Log.d(TAG, "Playing audio: ${tempFile.absolutePath} (${audioBytes.size} bytes)")
                withContext(Dispatchers.Main) {
                    stopPlayback()
                    playingFile = tempFile
                    val mp = MediaPlayer()
                    mediaPlayer = mp
                    mp.apply {
                        setDataSource(tempFile.absolutePath)
                        setOnPreparedListener {
                            Log.d(TAG, "Audio prepared, duration=${it.duration}ms")
                            it.start()
                        }
                        setOnCompletionListener {
                            Log.d(TAG, "Audio playback complete")
                            it.release()
                            mediaPlayer = null
                            tempFile.delete()
                            // ws is null after stop(), so a playback that finishes after stopping
                            // does not record again. The restart is launched on the IO scope
                            // rather than run on the main thread.
                            if (continuousMode && ws != null) {
                                scope.launch { startRecording(webSocket) }
                            } else {
                                setState(VoiceState.IDLE)
                            }
                        }
                        // Returning true marks the error as handled, so MediaPlayer does not go on
                        // to call the completion listener. The session therefore ends in IDLE.
                        setOnErrorListener { _, what, extra ->
                            Log.e(TAG, "MediaPlayer error: what=$what extra=$extra")
                            release()
                            tempFile.delete()
                            mediaPlayer = null
                            setState(VoiceState.IDLE)
                            true
                        }
                        prepareAsync()
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Playback error", e)
                setState(VoiceState.IDLE)
            }
        }
    }

    /**
     * This builds a 44-byte RIFF header with PCM format code 1, followed by the samples. For one
     * second of 16 kHz mono 16-bit audio, byteRate is 32000, blockAlign is 2 and dataSize is
     * 32000.
     */
    private fun pcmToWav(pcm: ByteArray, sampleRate: Int, channels: Int, bitsPerSample: Int): ByteArray {
        val byteRate = sampleRate * channels * bitsPerSample / 8
        val blockAlign = channels * bitsPerSample / 8
        val dataSize = pcm.size
        // The RIFF size field counts every byte after itself: the 36 header bytes that follow,
        // plus the data. One second of audio gives 32036.
        val totalSize = 36 + dataSize
        val wav = ByteArrayOutputStream()
        wav.write("RIFF".toByteArray())
        wav.write(intToBytes(totalSize))
        wav.write("WAVE".toByteArray())
        wav.write("fmt ".toByteArray())
        wav.write(intToBytes(16))
        wav.write(shortToBytes(1))
        wav.write(shortToBytes(channels))
        wav.write(intToBytes(sampleRate))
        wav.write(intToBytes(byteRate))
        wav.write(shortToBytes(blockAlign))
        wav.write(shortToBytes(bitsPerSample))
        wav.write("data".toByteArray())
        wav.write(intToBytes(dataSize))
        wav.write(pcm)
        return wav.toByteArray()
    }

    /**
     * Both helpers write little-endian. For example, 16000 (0x3E80) becomes 80 3E 00 00.
     */
    private fun intToBytes(v: Int) = byteArrayOf((v and 0xFF).toByte(), (v shr 8 and 0xFF).toByte(), (v shr 16 and 0xFF).toByte(), (v shr 24 and 0xFF).toByte())
    private fun shortToBytes(v: Int) = byteArrayOf((v and 0xFF).toByte(), (v shr 8 and 0xFF).toByte())

    /**
     * After the scope is cancelled and OkHttp's dispatcher executor is shut down, new launches on
     * this scope no longer run.
     */
    fun destroy() {
        stop()
        scope.cancel()
        client.dispatcher.executorService.shutdown()
    }
}
