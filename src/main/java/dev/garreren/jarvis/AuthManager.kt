package dev.garreren.jarvis

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Gates the app on a phone number that the Ignis server approves. The approval is kept in the
 * app's SharedPreferences, and only an "approved" answer from the server sets it.
 */
class AuthManager(private val context: Context) {

    companion object {
        /** The Ignis server. Tests and runs on this machine point it at the stand-in. */
        var baseUrl = "https://chat.example"
        private const val PREFS = "ignis_auth"
        private const val KEY_APPROVED = "approved"
        private const val KEY_PHONE = "phone"
    }

    interface AuthCallback {
        fun onApproved()
        fun onPending()
        fun onRejected()
        fun onError(msg: String)
    }

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /** Made on first use: CommandService reads the remembered number and makes no call. */
    private val client by lazy { OkHttpClient() }

    /** The number last given to register, which status checks and the command channel use. */
    val phone: String? get() = prefs.getString(KEY_PHONE, null)

    fun isLocallyApproved(): Boolean = prefs.getBoolean(KEY_APPROVED, false)

    fun getPhoneNumber(): String? {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS)
            != PackageManager.PERMISSION_GRANTED) return null
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        return try { tm?.line1Number?.takeIf { it.isNotBlank() } } catch (e: SecurityException) { null }
    }

    /** Runs off the main thread: MainActivity calls it from the UI thread. */
    fun register(phone: String, callback: AuthCallback) {
        prefs.edit().putString(KEY_PHONE, phone).apply()
        val body = JSONObject().put("phone", phone).toString().toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url("$baseUrl/api/auth/register").post(body).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = callback.onError("Sem ligação ao servidor")
            override fun onResponse(call: Call, response: Response) = response.use { answer(it, callback) }
        })
    }

    /** Blocks until the server answers: MainActivity polls it on Dispatchers.IO. */
    fun checkStatus(callback: AuthCallback) {
        val url = "$baseUrl/api/auth/status".toHttpUrl().newBuilder()
            .addQueryParameter("phone", phone ?: "").build()
        try {
            client.newCall(Request.Builder().url(url).build()).execute().use { answer(it, callback) }
        } catch (e: IOException) {
            callback.onError("Sem ligação ao servidor")
        }
    }

    private fun answer(response: Response, callback: AuthCallback) {
        val status = try {
            if (response.isSuccessful) JSONObject(response.body!!.string()).optString("status") else null
        } catch (e: Exception) { null }
        when (status) {
            "approved" -> {
                prefs.edit().putBoolean(KEY_APPROVED, true).apply()
                callback.onApproved()
            }
            "pending" -> callback.onPending()
            "rejected" -> callback.onRejected()
            else -> callback.onError("Resposta inválida do servidor")
        }
    }
}
