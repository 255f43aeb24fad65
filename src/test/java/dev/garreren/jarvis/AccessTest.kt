package dev.garreren.jarvis

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AccessTest : AppTest() {
    @Test fun aTypedNumberIsRegisteredThenApprovedByTheOperator() {
        grant(Manifest.permission.READ_PHONE_NUMBERS)
        val activity = launch().get()
        assertEquals("Introduza o seu número", activity.text(R.id.authStatus))

        activity.typeNumber("12345678")
        assertTrue(activity.shows(R.id.authButton))
        assertEquals(0, standIn.server.requestCount)

        activity.typeNumber(" 912345678 ")
        waitFor("pending") { activity.text(R.id.authStatus) == "Solicitação enviada" }
        assertTrue(activity.shows(R.id.authPendingText))
        assertEquals("/api/auth/register", standIn.server.takeRequest().path)

        operator("/admin/status?phone=912345678&status=approved")
        waitFor("approval by polling") { !activity.shows(R.id.authOverlay) }
        assertEquals(CommandService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test fun aRefusedPhonePermissionLeadsToTheTypedNumber() {
        val activity = launch().get()
        activity.onRequestPermissionsResult(200, arrayOf(Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE),
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertEquals("Introduza o seu número", activity.text(R.id.authStatus))
        assertTrue(activity.shows(R.id.phoneInput))
    }

    @Test fun destroyingTheActivityEndsThePolling() {
        grant(Manifest.permission.READ_PHONE_NUMBERS)
        val controller = launch()
        controller.get().typeNumber("912345678")
        waitFor("pending") { controller.get().text(R.id.authStatus) == "Solicitação enviada" }
        controller.destroy()
        val requests = standIn.server.requestCount
        Thread.sleep(4000)
        assertEquals(requests, standIn.server.requestCount)
    }

    @Test fun aRejectedNumberIsDenied() {
        grant(Manifest.permission.READ_PHONE_NUMBERS)
        operator("/admin/status?phone=912345678&status=rejected")
        val activity = launch().get()
        activity.typeNumber("912345678")
        waitFor("rejection") { activity.text(R.id.authStatus) == "❌ Acesso negado" }
        assertEquals(0xFFEF4444.toInt(), activity.findViewById<android.widget.TextView>(R.id.authStatus).currentTextColor)
        assertTrue(activity.shows(R.id.authOverlay))
    }

    @Test fun withTheServerDownTheErrorShowsAndAuthRunsAgain() {
        grant(Manifest.permission.READ_PHONE_NUMBERS)
        standIn.shutdown()
        val activity = launch().get()
        activity.typeNumber("912345678")
        waitFor("error") { activity.text(R.id.authStatus) == "Sem ligação ao servidor" }
        waitFor("auth again after 5 s") { activity.text(R.id.authStatus) == "Introduza o seu número" }
        assertTrue(activity.shows(R.id.authOverlay))
    }

    @Test fun theSimNumberIsRegisteredOnceTheLaunchRequestGrantsThePermission() {
        val telephony = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        shadowOf(telephony).setLine1Number("913000111")
        val activity = launch().get()
        // Auth asked for 200 while the launch request was open: its empty answer ran no auth again.
        assertEquals(200, shadowOf(activity).lastRequestedPermission.requestCode)
        assertFalse(activity.shows(R.id.phoneInput))

        grant(Manifest.permission.READ_PHONE_NUMBERS)
        activity.onRequestPermissionsResult(101, arrayOf(Manifest.permission.READ_PHONE_NUMBERS),
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitFor("pending") { activity.text(R.id.authStatus) == "Solicitação enviada" }
        assertEquals("""{"phone":"913000111"}""", standIn.server.takeRequest().body.readUtf8())
    }
}
