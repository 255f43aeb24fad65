package dev.garreren.jarvis

import android.Manifest
import android.telephony.SmsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class CommandTest : AppTest() {
    private val sms get() = shadowOf(@Suppress("DEPRECATION") SmsManager.getDefault())

    private fun operatorSms(to: String, text: String) =
        operator("/admin/sms?phone=912345678", """{"to":"$to","text":"$text"}""")

    /** Starts CommandService as the host does, on the intent that the approved app sent, then sends one SMS command. */
    private fun startCommandServiceAndSendOne() {
        approvedApp()
        val intent = shadowOf(app).nextStartedService
        assertEquals(CommandService::class.java.name, intent.component!!.className)
        Robolectric.buildService(CommandService::class.java, intent).create().startCommand(0, 1)
        // The stand-in answers 404 until the phone's channel is open.
        waitFor("the command channel") { operatorSms("911111111", "Olá") == 200 }
    }

    @Test fun theServersSmsCommandsAreSent() {
        grant(Manifest.permission.SEND_SMS)
        startCommandServiceAndSendOne()
        waitFor("the first SMS") { sms.lastSentTextMessageParams?.text == "Olá" }
        assertEquals("911111111", sms.lastSentTextMessageParams.destinationAddress)
        operatorSms("922222222", "Até logo")
        waitFor("the second SMS") { sms.lastSentTextMessageParams?.text == "Até logo" }
        assertEquals("922222222", sms.lastSentTextMessageParams.destinationAddress)
    }

    @Test fun withoutSendSmsNothingIsSent() {
        sms.clearLastSentTextMessageParams() // SmsManager's default instance outlives a test
        startCommandServiceAndSendOne()
        Thread.sleep(500)
        assertNull(sms.lastSentTextMessageParams)
    }
}
