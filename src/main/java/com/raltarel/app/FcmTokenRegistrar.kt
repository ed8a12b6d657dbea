/*
 * Sends the device's FCM token to the server's register or unregister endpoint as a JSON POST.
 * Each POST is authorized by the stored session token and the app's signing-certificate digest.
 * refreshAndRegister and unregister first fetch the token asynchronously from FirebaseMessaging,
 * and each POST runs on its own new thread, so callers never block. Requests are dropped silently
 * when the session, certificate or token-length check fails.
 */
package com.raltarel.app

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Registers this APK install's FCM token with the authenticated server. */
object FcmTokenRegistrar {
  fun refreshAndRegister(context: Context) {
    // runCatching absorbs exceptions from FirebaseMessaging.getInstance(); a failed token task has
    // no listener, so nothing is sent.
    runCatching {
      FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
        register(context.applicationContext, token)
      }
    }
  }

  fun register(context: Context, token: String) {
    request(context, "/api/fcm/register", token)
  }

  fun unregister(context: Context) {
    val task = runCatching { FirebaseMessaging.getInstance().token }.getOrNull() ?: return
    // The session is read now: callers clear it right after this returns, before the token arrives.
    val sessionToken = Session.token(context)
    task.addOnSuccessListener { token -> request(context.applicationContext, "/api/fcm/unregister", token, sessionToken) }
  }

  /**
   * The default reads the session when request runs, while unregister passes the value it captured
   * earlier.
   */
  private fun request(context: Context, path: String, fcmToken: String, session: String? = Session.token(context)) {
    val sessionToken = session?.takeIf { it.isNotBlank() } ?: return
    val signingCert = Integrity.signingCertSha256(context).orEmpty()
    // For example, a 99-character token is rejected, as is a missing certificate digest.
    if (signingCert.isBlank() || fcmToken.length !in 100..4096) return
    // Android forbids network calls on the main thread, hence the separate thread.
    Thread({
      var connection: HttpURLConnection? = null
      try {
        val url = URL("https://server.example$path")
        connection = (url.openConnection() as HttpURLConnection).apply {
          requestMethod = "POST"
          connectTimeout = 8_000
          readTimeout = 10_000
          doOutput = true
          setRequestProperty("Content-Type", "application/json; charset=utf-8")
          setRequestProperty("Authorization", "Bearer $sessionToken")
          setRequestProperty("X-SV-Auth", sessionToken)
          setRequestProperty("X-SV-Mode", "apk")
          setRequestProperty("X-Codex-Cert", signingCert)
        }
        connection.outputStream.use { out ->
          out.write(JSONObject().put("token", fcmToken).toString().toByteArray(Charsets.UTF_8))
        }
        // Reading responseCode waits for the server's reply; a non-2xx status is only logged, with
        // no retry.
        val code = connection.responseCode
        if (code !in 200..299) Log.w("CodexFCM", "Token registration HTTP $code")
      } catch (error: Exception) {
        Log.w("CodexFCM", "Token registration could not reach the server", error)
      } finally {
        connection?.disconnect()
      }
    }, "codex-fcm-registration").start()
  }
}
