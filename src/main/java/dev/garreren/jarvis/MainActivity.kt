/*
 * Runs a voice assistant screen in one activity. A local HTML page in uiView shows the voice state
 * and turns taps into voice toggles. A second WebView, in a panel that starts hidden, loads the
 * remote chat site. Voice toggling and the wake-word service start only once AuthManager reports
 * local approval: checkAuth registers a phone number from the SIM or typed by the user, and a
 * pending answer starts a coroutine that polls every three seconds until approval hides the
 * overlay and starts CommandService. VoiceService reports back through the VoiceListener
 * callbacks, which become JavaScript calls on ui.html, and its return to idle resumes wake-word
 * detection.
 */
package dev.garreren.jarvis

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The activity passes itself as the listener when it constructs VoiceService, so the
 * onStateChanged, onTranscript, onReply and onError overrides below are its callbacks.
 */
class MainActivity : AppCompatActivity(), VoiceService.VoiceListener {

    companion object {
        /**
         * Serves as both the page the chat panel loads and the base host for isChatHost, so
         * changing it also changes which origins get media grants and which links stay inside the
         * app.
         */
        private const val IGNIS_URL = "https://chat.example"
        private const val FILE_CHOOSER_REQUEST = 100
        /**
         * Shared by the launch batch and the microphone request in toggleVoice, so
         * onRequestPermissionsResult reruns checkAuth after either answer.
         */
        private const val PERMISSION_REQUEST = 101
    }

    private lateinit var uiView: WebView
    private lateinit var chatWebView: WebView
    private lateinit var chatPanel: LinearLayout
    private lateinit var chatBack: TextView
    /**
     * Mirrors the panel's visibility so that onBackPressed can close the panel before touching the
     * chat history.
     */
    private var chatVisible = false
    /**
     * Holds the WebView's pending chooser callback from onShowFileChooser until onActivityResult
     * answers it and clears it.
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Set only when a camera intent is offered, and read in onActivityResult when the result
     * carries no data.
     */
    private var cameraPhotoUri: Uri? = null

    private var voiceService: VoiceService? = null

    // Auth
    private var authManager: AuthManager? = null
    private var authOverlay: FrameLayout? = null
    private var authStatus: TextView? = null
    private var phoneInput: EditText? = null
    private var authButton: TextView? = null
    private var authProgress: ProgressBar? = null
    private var authPendingText: TextView? = null
    private var pollJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the display on while this activity is in front.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_main)

        applyImmersive()
        supportActionBar?.hide()
        window.statusBarColor = android.graphics.Color.BLACK
        window.navigationBarColor = android.graphics.Color.BLACK

        // The answer arrives in onRequestPermissionsResult with PERMISSION_REQUEST and, if it is
        // not empty, reruns checkAuth.
        requestPermissions()

        // ── Chat WebView ──
        chatPanel   = findViewById(R.id.chatPanel)
        chatBack    = findViewById(R.id.chatBack)
        chatWebView = findViewById(R.id.webView)

        // ── UI Android (HTML local ui.html + tap bridge) ──
        uiView = findViewById(R.id.uiView)
        uiView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
        }
        uiView.setBackgroundColor(android.graphics.Color.BLACK)
        // Exposes UiBridge to the page's scripts under the name Android.
        uiView.addJavascriptInterface(UiBridge(), "Android")
        uiView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
            }
        }
        uiView.loadUrl("file:///android_asset/ui.html")

        // Tap fora da drag zone → toggle voz
        uiView.setOnTouchListener { _, event ->
            if (event.action == android.view.MotionEvent.ACTION_UP) {
                // Only a release above the bottom 15% toggles voice. For example, with a height of
                // 2000 the line sits at 1700, so a release at y=1800 only reaches the page.
                val dragZoneTop = uiView.height * 0.85
                if (event.y < dragZoneTop) {
                    toggleVoice()
                }
            }
            // Returning false leaves the touch to the WebView as well, so the page still scrolls
            // and handles it.
            false // não consumir o evento
        }

        // ── VoiceService ──
        voiceService = VoiceService(listener = this)
        voiceService?.setTempDir(cacheDir)

        // ── Back no painel de chat ──
        chatBack.setOnClickListener { hideChat() }
        // The chat page is set up and loaded at launch, even though its panel stays hidden until
        // openChat.
        setupChatWebView()

        // ── Auth overlay ──
        authManager  = AuthManager(this)
        authOverlay  = findViewById(R.id.authOverlay)
        authStatus   = findViewById(R.id.authStatus)
        phoneInput   = findViewById(R.id.phoneInput)
        authButton   = findViewById(R.id.authButton)
        authProgress = findViewById(R.id.authProgress)
        authPendingText = findViewById(R.id.authPendingText)
        // Runs last because it writes to the auth views that are looked up just above.
        checkAuth()
    }

    // ══════════════════════════════════════════════════════════════
    // AUTH
    // ══════════════════════════════════════════════════════════════

    private fun checkAuth() {
        val auth = authManager ?: return
        // An approval already stored locally skips the overlay and goes straight to starting
        // CommandService.
        if (auth.isLocallyApproved()) { onAuthApproved(); return }
        authOverlay?.visibility = View.VISIBLE
        // A null number falls through to the permission check, and then to manual entry.
        val simPhone = auth.getPhoneNumber()
        if (simPhone != null) {
            authStatus?.text = "A verificar número $simPhone..."
            auth.register(simPhone, authCallback)
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS)
            != PackageManager.PERMISSION_GRANTED) {
            // Request code 200 is matched in onRequestPermissionsResult to call checkAuth again
            // once the user grants it, or to show manual entry once the user refuses it. An empty
            // answer (a cancelled request) does neither.
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE), 200)
        } else {
            // The permission is held but no number came back, so the user types it instead.
            showPhoneInput()
        }
    }

    private fun showPhoneInput() {
        authStatus?.text = "Introduza o seu número"
        phoneInput?.visibility = View.VISIBLE
        authButton?.visibility  = View.VISIBLE
        // Each call sets a fresh listener that replaces the previous one.
        authButton?.setOnClickListener {
            val phone = phoneInput?.text?.toString()?.trim() ?: ""
            // Input shorter than 9 characters after trimming is silently ignored. For example, 8
            // digits do nothing and the field stays visible.
            if (phone.length >= 9) {
                authButton?.visibility  = View.GONE
                phoneInput?.visibility  = View.GONE
                authProgress?.visibility = View.VISIBLE
                authStatus?.text = "A registar..."
                authManager?.register(phone, authCallback)
            }
        }
    }

    /**
     * AuthManager may call back from another thread, so every branch switches to the UI thread
     * before touching views.
     */
    private val authCallback = object : AuthManager.AuthCallback {
        override fun onApproved()         { runOnUiThread { onAuthApproved() } }
        override fun onPending() {
            runOnUiThread {
                authProgress?.visibility = View.VISIBLE
                authPendingText?.visibility = View.VISIBLE
                authStatus?.text = "Solicitação enviada"
                phoneInput?.visibility = View.GONE
                authButton?.visibility = View.GONE
                // startPolling cancels any running job first. If checkStatus reports pending
                // again, the loop restarts with a fresh three-second delay instead of stacking.
                startPolling()
            }
        }
        override fun onRejected() {
            runOnUiThread {
                authProgress?.visibility = View.GONE
                authPendingText?.visibility = View.GONE
                authStatus?.text = "❌ Acesso negado"
                // The ARGB literal is a Long because it exceeds Int.MAX_VALUE, hence toInt.
                authStatus?.setTextColor(0xFFEF4444.toInt())
            }
        }
        override fun onError(msg: String) {
            runOnUiThread {
                authProgress?.visibility = View.GONE
                authStatus?.text = msg
                // Retries the whole check, and so the registration, 5000 ms later, using the
                // status view's handler.
                authStatus?.postDelayed({ checkAuth() }, 5000)
            }
        }
    }

    private fun startPolling() {
        // The job runs in its own scope, so it is cancelled only through pollJob, here, in
        // onAuthApproved or in onDestroy.
        pollJob?.cancel()
        // The first check comes after 3 s. The loop exits only once approval is stored locally,
        // and otherwise runs until pollJob is cancelled.
        pollJob = CoroutineScope(Dispatchers.IO).launch {
            delay(3000)
            while (true) {
                authManager?.checkStatus(authCallback)
                if (authManager?.isLocallyApproved() == true) break
                delay(3000)
            }
        }
    }

    private fun onAuthApproved() {
        // Stops any polling still running, because approval can also arrive from checkAuth or a
        // register call.
        pollJob?.cancel()
        authOverlay?.visibility = View.GONE
        startCommandService()
    }

    private fun startCommandService() {
        startForegroundService(Intent(this, CommandService::class.java))
    }

    /**
     * Intents delivered to an already running instance are not read beyond the default handling.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
    }

    // ══════════════════════════════════════════════════════════════
    // TOGGLE VOZ — tap on screen
    // ══════════════════════════════════════════════════════════════

    private fun toggleVoice() {
        // Taps are ignored until approval, so voice cannot start from the auth screen.
        if (authManager?.isLocallyApproved() != true) return
        val svc = voiceService ?: return
        if (svc.isActive()) {
            svc.stop()
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
                svc.startListening()
            } else {
                // A granted microphone answer does not start listening by itself, so the user taps
                // again.
                ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.RECORD_AUDIO), PERMISSION_REQUEST)
            }
        }
    }

    // ══════════════════════════════════════════════════════════════
    // WAKE WORD
    // ══════════════════════════════════════════════════════════════

    private fun startWakeWordService() {
        if (!WakeWordService.isRunning()) {
            startForegroundService(Intent(this, WakeWordService::class.java))
        }
        // If getInstance returns null, no detection handler is attached on this call. onResume or
        // a later idle state calls this again.
        WakeWordService.getInstance()?.setOnWakeWordDetected {
            runOnUiThread {
                val svc = voiceService ?: return@runOnUiThread
                if (!svc.isActive()) {
                    // The detector is paused before listening begins, and onStateChanged resumes
                    // it when VoiceService returns to IDLE.
                    pauseWakeWord()
                    svc.startListening()
                }
            }
        }
    }

    private fun pauseWakeWord() {
        WakeWordService.getInstance()?.pauseDetector()
    }

    private fun resumeWakeWord() {
        val svc = WakeWordService.getInstance()
        // Falls back to starting the service when no instance exists yet.
        if (svc != null) svc.resumeDetector() else startWakeWordService()
    }

    // ══════════════════════════════════════════════════════════════
    // JS BRIDGE — chamadas para ui.html
    // ══════════════════════════════════════════════════════════════

    private fun jsCall(code: String) {
        // evaluateJavascript must run on the UI thread, while the listener callbacks may arrive
        // from other threads.
        runOnUiThread { uiView.evaluateJavascript(code, null) }
    }

    // ── VoiceService.VoiceListener ───────────────────────────────

    override fun onStateChanged(state: VoiceService.VoiceState) {
        // CONNECTING is shown to the page as idle, but only a real IDLE resumes wake-word
        // detection.
        val stateStr = when (state) {
            VoiceService.VoiceState.IDLE      -> "idle"
            VoiceService.VoiceState.CONNECTING -> "idle"
            VoiceService.VoiceState.LISTENING -> "listening"
            VoiceService.VoiceState.THINKING  -> "thinking"
            VoiceService.VoiceState.SPEAKING  -> "speaking"
        }
        jsCall("ignis.setState('$stateStr')")
        if (state == VoiceService.VoiceState.IDLE) resumeWakeWord()
    }

    override fun onTranscript(text: String) {
        // Escapa barras, aspas simples e quebras de linha no texto
        val safe = text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ")
        // The text is wrapped in double quotes inside the single-quoted argument. For example,
        // It's becomes ignis.setTranscript('"It\'s"').
        jsCall("ignis.setTranscript('\"$safe\"')")
    }

    override fun onReply(text: String) {
        // Backslashes are doubled first, so the escapes added for quotes are not doubled again.
        // For example, a\b'c becomes a\\b\'c.
        val safe = text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ")
        jsCall("ignis.setReply('$safe')")
    }

    override fun onError(error: String) {
        // A short toast on the UI thread, with no change to the page state.
        runOnUiThread { Toast.makeText(this, error, Toast.LENGTH_SHORT).show() }
    }

    // ══════════════════════════════════════════════════════════════
    // CHAT PANEL
    // ══════════════════════════════════════════════════════════════

    private fun showChat() {
        chatVisible = true
        chatPanel.visibility = View.VISIBLE
    }

    private fun hideChat() {
        chatVisible = false
        chatPanel.visibility = View.GONE
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupChatWebView() {
        // Limpa cache e histórico
        chatWebView.clearCache(true)
        chatWebView.clearHistory()
        chatWebView.settings.apply {
            // Every load goes to the network, to match the cache being cleared just above.
            cacheMode = WebSettings.LOAD_NO_CACHE
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = true
            allowContentAccess = true
            // Blocks http subresources on the https chat page.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Appends a marker to the default user agent so the server can tell that requests come
            // from this app.
            userAgentString = "$userAgentString IgnisApp/1.0"
        }

        chatWebView.webChromeClient = object : WebChromeClient() {

            override fun onShowFileChooser(
                webView: WebView?,
                callback: ValueCallback<Array<Uri>>?,
                params: FileChooserParams?
            ): Boolean {
                // A previous chooser that was never answered gets null before it is replaced, so
                // the WebView is not left waiting on it.
                fileUploadCallback?.onReceiveValue(null)
                fileUploadCallback = callback

                val acceptTypes = params?.acceptTypes ?: arrayOf()
                // An empty accept list counts as wanting images. For example, [] and ["image/png"]
                // offer the camera, while ["application/pdf"] does not.
                val wantsImages = acceptTypes.any { it.startsWith("image/") } || acceptTypes.isEmpty()

                val extraIntents = mutableListOf<Intent>()
                if (wantsImages) {
                    // Câmara
                    val camIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    // Only names a File in cacheDir and does not create it. A null result drops
                    // the camera option.
                    val photoFile = createImageFile()
                    if (photoFile != null) {
                        // The authority string must match a FileProvider declared for the app, or
                        // getUriForFile throws.
                        cameraPhotoUri = FileProvider.getUriForFile(
                            this@MainActivity,
                            "dev.garreren.jarvis.fileprovider",
                            photoFile
                        )
                        camIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri)
                        extraIntents.add(camIntent)
                    }
                }

                // Galeria + Ficheiros genéricos
                val fileIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    if (acceptTypes.isNotEmpty() && acceptTypes[0].isNotEmpty())
                        putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes)
                }

                val chooser = Intent.createChooser(fileIntent, "Enviar ficheiro").apply {
                    if (extraIntents.isNotEmpty())
                        // The camera capture appears next to the file picker as an extra choice.
                        putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toTypedArray())
                }

                @Suppress("DEPRECATION")
                startActivityForResult(chooser, FILE_CHOOSER_REQUEST)
                // Returning true tells the WebView that fileUploadCallback will be answered later,
                // in onActivityResult.
                return true
            }

            override fun onPermissionRequest(request: PermissionRequest?) {
                if (request == null) return
                // Grants every requested resource to the chat host and its subdomains, and denies
                // all other origins.
                if (isChatHost(request.origin?.host)) {
                    request.grant(request.resources) // aceita câmara, mic, etc.
                } else {
                    request.deny()
                }
            }
        }

        chatWebView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // Without a URL, the WebView handles the load itself.
                val url = request?.url?.toString() ?: return false
                // Links off the chat host open in an external app, and true stops the WebView from
                // loading them. Same-host links return false and stay in place.
                if (!isChatHost(Uri.parse(url).host)) {
                    // A link that no installed app opens is dropped.
                    try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: ActivityNotFoundException) {}
                    return true
                }
                return false
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Esconde o botão de fala e o orb na página de chat
                view?.evaluateJavascript(
                    "(function(){var b=document.getElementById('speak-btn');if(b)b.style.display='none';var o=document.getElementById('orb-container');if(o)o.style.display='none';})()",
                    null
                )
            }
        }

        chatWebView.loadUrl(IGNIS_URL)
    }

    private fun isChatHost(host: String?): Boolean {
        // The host must equal the base or end with a dot plus the base. For example, with base
        // chat.example, a.chat.example matches but xchat.example does not. Both sides are
        // lowercased with Locale.ROOT.
        val base = Uri.parse(IGNIS_URL).host?.lowercase(Locale.ROOT) ?: return false
        val h = host?.lowercase(Locale.ROOT) ?: return false
        return h == base || h.endsWith(".$base")
    }

    private fun createImageFile(): File? {
        return try {
            // The name uses a timestamp down to the second.
            val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            File(cacheDir, "IGNIS_$ts.jpg")
        } catch (e: Exception) { null }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes go only to the superclass.
        if (requestCode == FILE_CHOOSER_REQUEST) {
            if (resultCode == RESULT_OK) {
                // A set: a picker may return one pick as the data Uri and in ClipData too.
                val results = mutableSetOf<Uri>()
                // A camera capture writes to EXTRA_OUTPUT and may return no data, so an answer with
                // neither a data Uri nor ClipData falls back to cameraPhotoUri.
                if (data == null || (data.data == null && data.clipData == null)) {
                    // Câmara
                    cameraPhotoUri?.let { results.add(it) }
                } else {
                    data.data?.let { results.add(it) }
                    // Multiple
                    data.clipData?.let { clip ->
                        for (i in 0 until clip.itemCount) {
                            // Every ClipData item is added. The set drops a Uri that also arrived
                            // as data.data.
                            results.add(clip.getItemAt(i).uri)
                        }
                    }
                }
                // If nothing was found, an empty array is sent rather than null.
                fileUploadCallback?.onReceiveValue(results.toTypedArray())
            } else {
                // A cancelled or failed picker answers null, which the WebView reads as no
                // selection.
                fileUploadCallback?.onReceiveValue(null)
            }
            // Cleared so that a later chooser does not answer this callback twice.
            fileUploadCallback = null
        }
    }

    // ── Permissões ───────────────────────────────────────────────

    private fun requestPermissions() {
        // Collects only the permissions not yet held and asks for all of them in one request. If
        // every one is held, no dialog appears.
        val perms = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) perms.add(Manifest.permission.RECORD_AUDIO)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) perms.add(Manifest.permission.CAMERA)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS)
            != PackageManager.PERMISSION_GRANTED) perms.add(Manifest.permission.READ_PHONE_NUMBERS)
        // These two permissions exist only from API 33, so they are requested only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES)
                != PackageManager.PERMISSION_GRANTED) perms.add(Manifest.permission.READ_MEDIA_IMAGES)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) perms.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
            != PackageManager.PERMISSION_GRANTED) perms.add(Manifest.permission.SEND_SMS)
        if (perms.isNotEmpty())
            ActivityCompat.requestPermissions(this, perms.toTypedArray(), PERMISSION_REQUEST)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The phone-number request (code 200) and the launch request, which holds
        // READ_PHONE_NUMBERS too, resume auth. An empty answer (a cancelled request) does not. A
        // refused phone-number request goes to manual entry, as asking again would loop.
        if ((requestCode == 200 || requestCode == PERMISSION_REQUEST) && grantResults.isNotEmpty()) {
            // For code 200, grantResults[0] belongs to READ_PHONE_NUMBERS, the first in that
            // request's array.
            if (requestCode == 200 && grantResults[0] != PackageManager.PERMISSION_GRANTED) showPhoneInput()
            else checkAuth()
        }
    }

    // ── Back ─────────────────────────────────────────────────────

    override fun onBackPressed() {
        // Back closes the chat panel first, then walks the chat history, and only then falls back
        // to the default.
        if (chatVisible) { hideChat(); return }
        if (chatWebView.canGoBack()) chatWebView.goBack()
        else super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // The immersive flags are applied again on every resume.
        applyImmersive()
        // Once approved, each resume makes sure the wake-word service is running. Detection is
        // resumed unless a voice session is in progress.
        if (authManager?.isLocallyApproved() == true) {
            startWakeWordService()
            if (voiceService?.isActive() != true) {
                resumeWakeWord()
            }
        }
    }

    private fun applyImmersive() {
        supportActionBar?.hide()
        // Hides the status and navigation bars. The sticky flag lets them show briefly after a
        // swipe and then hide again.
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN
        )
    }

    override fun onDestroy() {
        // The voice session and the status polling are released before the activity is torn down.
        voiceService?.destroy()
        pollJob?.cancel()
        super.onDestroy()
    }

    // ── JS Bridge: ui.html → Android ─────────────────────────────

    inner class UiBridge {
        @JavascriptInterface
        fun onTap() {
            runOnUiThread { toggleVoice() }
        }
        @JavascriptInterface
        fun openChat() {
            runOnUiThread { showChat() }
        }
    }
}
