/*
 * Drives CodexFirebaseMessagingService and CodexBridge directly under Robolectric and checks what
 * they leave on the shadow NotificationManager and the stub backend. Message tests read back the
 * posted notification's channel and tap intent. Token tests log in for a fresh session, report a
 * host signing certificate, then poll with waitUntil until that session's push-token set matches.
 */
package com.raltarel.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** Jobs 10 and 11: the push service's messages and tokens, as the push host hands them in. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val service = Robolectric.buildService(CodexFirebaseMessagingService::class.java).create().get()
    private val notifications get() = shadowOf(service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Before
    fun background() {
        // Every test starts in the background, and the foreground test restores this itself before
        // its second case.
        CodexAppState.foreground = false
    }

    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage.Builder("codex@fcm").apply { data.forEach { addData(it.first, it.second) } }.build()

    /**
     * single throws unless exactly one posted notification has this title, so titles within a test
     * must differ.
     */
    private fun deepLinkOf(title: String) = shadowOf(notifications.allNotifications
        .single { it.extras.getString(Notification.EXTRA_TITLE) == title }.contentIntent).savedIntent

    @Test
    fun messagePostsNotificationWhoseTapOpensDeepLink() {
        service.onMessageReceived(message("title" to "Nuevo canal", "body" to "Ya disponible", "channel_id" to "5", "id" to "9"))
        val posted = notifications.allNotifications.single()
        assertEquals("codex_panel_messages", posted.channelId)
        val open = deepLinkOf("Nuevo canal")
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals(android.content.Intent.ACTION_VIEW, open.action)
        assertEquals("https://panel.example/app/?canal=5&aviso=9", open.dataString)

        // Channel 0 with a non-numeric id yields the bare panel URL without a query.
        service.onMessageReceived(message("title" to "Otro", "channel_id" to "0", "id" to "x"))
        assertEquals("https://panel.example/app/", deepLinkOf("Otro").dataString)
    }

    @Test
    fun messageDroppedInForegroundOrWithNotificationsOff() {
        CodexAppState.foreground = true
        service.onMessageReceived(message("title" to "Hola"))
        CodexAppState.foreground = false
        notifications.setNotificationsEnabled(false)
        service.onMessageReceived(message("title" to "Hola"))
        // This one check covers both drops: the foreground message and the one sent with
        // notifications disabled.
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    @Config(qualifiers = "television")
    fun messageDroppedOnTv() {
        service.onMessageReceived(message("title" to "Hola"))
        assertTrue(notifications.allNotifications.isEmpty())
    }

    private val app = RuntimeEnvironment.getApplication()

    /** The host's package manager reports a signing certificate; it is not the one Integrity expects. */
    private fun signedByHost() {
        val signing = ReflectionHelpers.callConstructor(SigningInfo::class.java)
        shadowOf(signing).setSignatures(arrayOf(Signature(ByteArray(32) { it.toByte() })))
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signing
        // This is asserted so the push tests run with a certificate present and integrity failing.
        assertFalse(Integrity.verify(app))
    }

    @Test
    fun newTokenIsRegisteredWithSessionAndCertificateHash() {
        // The stub backend answers 403 to push calls that lack an X-Codex-Cert header of 64
        // lowercase hex digits, so a certificate must be reported first.
        signedByHost()

        // Each login yields a new random session token, so this session's push-token set starts
        // empty.
        val session = backendLogin()
        Session.save(app, session, "demo")
        val backend = stubs.BackendServer.ensureStarted()
        service.onNewToken("short")
        val token = "f".repeat(150)
        service.onNewToken(token)
        waitUntil { backend.pushTokens(session).isNotEmpty() }
        // Equality with a one-element set shows the 5-character token was not left registered.
        assertEquals(setOf(token), backend.pushTokens(session))
    }

    @Test
    fun panelSessionRegistersHostTokenAndClearingUnregistersIt() {
        signedByHost()
        // This comes first so the default FirebaseApp and its fixed-token provider exist when the
        // bridge gets the session.
        PushHost.start(app)
        val backend = stubs.BackendServer.ensureStarted()
        val session = backendLogin()
        try {
            val bridge = CodexBridge(panelActivity())
            bridge.setSession(session, "demo")
            waitUntil { backend.pushTokens(session) == setOf(PushHost.TOKEN) }
            bridge.clearSession()
            waitUntil { backend.pushTokens(session).isEmpty() }
        } finally {
            // Deleting the default app lets another test call initializeApp again, which would
            // otherwise throw.
            FirebaseApp.getInstance().delete()
        }
    }
}
