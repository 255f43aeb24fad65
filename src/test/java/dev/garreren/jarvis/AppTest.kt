package dev.garreren.jarvis

import android.Manifest
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import stubs.IgnisServer

/** Keeps every script that the app runs in a WebView, in order. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

/** Runs the app in Robolectric against the stand-in in stubs/, started for each test. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
abstract class AppTest {
    lateinit var standIn: IgnisServer
    lateinit var base: String
    val app get() = RuntimeEnvironment.getApplication()

    @Before fun startStandIn() {
        standIn = IgnisServer()
        base = standIn.start()
        AuthManager.baseUrl = base
    }

    private val launched = mutableListOf<ActivityController<MainActivity>>()

    /** Ends each session that a test left running, so that none reaches a later test. */
    @After fun stopAppAndStandIn() {
        launched.filter { !it.get().isDestroyed }.forEach { it.destroy() }
        standIn.shutdown()
    }

    /** An operator's call to the stand-in; returns the HTTP status. */
    fun operator(path: String, body: String = ""): Int =
        OkHttpClient().newCall(Request.Builder().url(base + path).post(body.toRequestBody()).build()).execute().use { it.code }

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /** Lets the main looper and the app's threads run until [done], for at most 10 s. */
    fun waitFor(what: String, done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for $what")
    }

    fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { launched += it }

    fun MainActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()
    fun MainActivity.shows(id: Int): Boolean = findViewById<View>(id).visibility == View.VISIBLE
    fun MainActivity.typeNumber(phone: String) {
        findViewById<EditText>(R.id.phoneInput).setText(phone)
        findViewById<View>(R.id.authButton).performClick()
    }
    /** The `Android` object that the page calls. */
    fun MainActivity.bridge() = shadowOf(findViewById<WebView>(R.id.uiView)).getJavascriptInterface("Android") as MainActivity.UiBridge
    fun MainActivity.pageCalls(): List<String> = Shadow.extract<RecordingWebView>(findViewById(R.id.uiView)).scripts

    /** Hands the activity a VoiceService on [url], built as the activity builds its own. */
    fun MainActivity.handVoiceService(url: String = base.replaceFirst("http", "ws") + "/ws/voice"): VoiceService {
        val field = MainActivity::class.java.getDeclaredField("voiceService").apply { isAccessible = true }
        return VoiceService(url, this).also { it.setTempDir(cacheDir); field.set(this, it) }
    }

    /** Launches the app with [phone] approved through the stand-in by the operator's call. */
    fun approvedApp(phone: String = "912345678"): ActivityController<MainActivity> {
        grant(Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.RECORD_AUDIO)
        operator("/admin/status?phone=$phone&status=approved")
        val controller = launch()
        controller.get().typeNumber(phone)
        waitFor("approval") { !controller.get().shows(R.id.authOverlay) }
        return controller
    }
}
