package dev.garreren.jarvis

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LaunchTest : AppTest() {
    @Test fun launchLoadsThePageWithTheBridgeAndShowsTheAuthOverlay() {
        val activity = launch().get()
        val ui = shadowOf(activity.findViewById<android.webkit.WebView>(R.id.uiView))
        assertEquals("file:///android_asset/ui.html", ui.lastLoadedUrl)
        assertTrue(ui.getJavascriptInterface("Android") is MainActivity.UiBridge)
        assertFalse(activity.supportActionBar!!.isShowing)
        assertTrue(activity.shows(R.id.authOverlay))
    }
}
