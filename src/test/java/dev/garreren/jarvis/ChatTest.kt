package dev.garreren.jarvis

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ChatTest : AppTest() {
    private fun MainActivity.chat() = findViewById<WebView>(R.id.webView)

    @Test fun openChatShowsThePanelAndBackLabelOrBackKeyHidesIt() {
        val activity = launch().get()
        val bridge = activity.bridge()
        assertFalse(activity.shows(R.id.chatPanel))
        bridge.openChat()
        assertTrue(activity.shows(R.id.chatPanel))
        assertEquals("https://chat.example", shadowOf(activity.chat()).lastLoadedUrl)
        assertTrue(activity.chat().settings.userAgentString.endsWith(" IgnisApp/1.0"))
        activity.findViewById<View>(R.id.chatBack).performClick()
        assertFalse(activity.shows(R.id.chatPanel))
        bridge.openChat()
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertFalse(activity.shows(R.id.chatPanel))
        assertFalse(activity.isFinishing)
    }

    @Test fun otherHostsOpenOutsideAndOnlyTheChatHostGetsPagePermissions() {
        val activity = launch().get()
        val client = shadowOf(activity.chat()).webViewClient
        fun opens(url: String) = client.shouldOverrideUrlLoading(activity.chat(), object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        assertTrue(opens("https://other.example/page"))
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://other.example/page", view.dataString)
        assertFalse(opens("https://chat.example/c/1"))
        assertFalse(opens("https://a.chat.example/"))
        // A link that no app opens leaves the app running.
        shadowOf(app).checkActivities(true)
        assertTrue(opens("nenhuma-app:abrir"))

        fun granted(origin: String): Boolean {
            var answer: Boolean? = null
            shadowOf(activity.chat()).webChromeClient.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = Uri.parse(origin)
                override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
                override fun grant(resources: Array<String>) { answer = true }
                override fun deny() { answer = false }
            })
            return answer!!
        }
        assertTrue(granted("https://a.chat.example"))
        assertFalse(granted("https://xchat.example"))
    }

    @Test fun theFileChooserOffersFilesAndTheCameraAndHandsThePicksToThePage() {
        val activity = launch().get()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        var cameraUri: Uri? = null
        /** Opens the chooser, answers it as the picker would, and returns what the page got. */
        fun pick(resultCode: Int, answer: Intent?): List<Uri>? {
            var got: List<Uri>? = listOf()
            shadowOf(activity.chat()).webChromeClient.onShowFileChooser(activity.chat(), { got = it?.toList() }, params)
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            @Suppress("DEPRECATION") val files = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_GET_CONTENT, files.action)
            assertArrayEquals(arrayOf("image/*"), files.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
            @Suppress("DEPRECATION") val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
            @Suppress("DEPRECATION") cameraUri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)
            assertTrue(cameraUri.toString().startsWith("content://dev.garreren.jarvis.fileprovider/"))
            shadowOf(activity).receiveResult(chooser, resultCode, answer)
            return got
        }
        val a = Uri.parse("content://files/a")
        val b = Uri.parse("content://files/b")
        assertEquals(listOf(a), pick(Activity.RESULT_OK, Intent().setData(a)))
        val two = Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } }
        assertEquals(listOf(a, b), pick(Activity.RESULT_OK, two))
        assertEquals(listOf(a), pick(Activity.RESULT_OK, Intent().setData(a).apply { clipData = ClipData.newRawUri("", a) }))
        assertEquals(listOf(cameraUri), pick(Activity.RESULT_OK, null))
        assertNull(pick(Activity.RESULT_CANCELED, null))
    }
}
