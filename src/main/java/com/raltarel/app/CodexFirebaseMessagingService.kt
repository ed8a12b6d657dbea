/*
 * Receives push messages and token refreshes for the app. A new token is passed to
 * FcmTokenRegistrar. An incoming message becomes a system notification only on non-TV devices,
 * while the app is not in the foreground and while notifications are enabled. Title and body are
 * read from the data payload first, then from the notification payload. Optional channel and
 * message ids become query parameters on a deep link, which opens MainActivity when the
 * notification is tapped.
 */
package com.raltarel.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class CodexFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private const val CHANNEL_ID = "codex_panel_messages"
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        FcmTokenRegistrar.register(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        if (isTelevisionDevice()) return

        // Native notifications are only posted while the app is not in the foreground.
        if (CodexAppState.foreground) {
            return
        }

        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) return

        // Lookup order is the data payload, then the notification payload, then a fixed default;
        // the title is capped at 120 characters and the body at 600.
        val title = (message.data["title"] ?: message.notification?.title ?: "Nova Play").take(120)
        val body = (message.data["body"] ?: message.notification?.body ?: "").take(600)
        // Only positive integers survive, so values such as "0" or "abc" are left out of the link.
        val channelId = message.data["channel_id"]?.toIntOrNull()?.takeIf { it > 0 }
        val messageId = message.data["id"]?.toLongOrNull()?.takeIf { it > 0 }
        // A channel of 5 and a message of 42 give "canal=5&aviso=42"; with neither, the URL has no
        // query string at all.
        val deepLinkArgs = buildList {
            channelId?.let { add("canal=$it") }
            messageId?.let { add("aviso=$it") }
        }.joinToString("&")
        val deepLinkUrl = "https://panel.example/app/" +
            if (deepLinkArgs.isEmpty()) "" else "?$deepLinkArgs"
        ensureNotificationChannel()
        val intent = Intent(this, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse(deepLinkUrl)
            // With CLEAR_TOP and SINGLE_TOP, a running MainActivity is brought forward and reused,
            // not stacked again; NEW_TASK is needed because a service has no task of its own.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // requestCode distinto por aviso para que cada notificación conserve su propio
        // PendingIntent.
        val requestCode = message.data["id"]?.hashCode() ?: System.currentTimeMillis().toInt()
        val pending = PendingIntent.getActivity(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // Posting errors, such as a missing notification permission, are swallowed silently.
        // Messages with the same id get the same notification id and replace one another, and
        // setOnlyAlertOnce stops the replacement from sounding again.
        runCatching {
            NotificationManagerCompat.from(this).notify(
                message.data["id"]?.hashCode() ?: title.hashCode(),
                notification
            )
        }
    }

    private fun ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only once, so its name, high importance and description are set
        // at first creation and not on later messages.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Notificaciones Nova Play",
                NotificationManager.IMPORTANCE_HIGH
            ).apply { description = "Avisos enviados desde Nova Play" }
        )
    }

    /**
     * Same television test as in CodexBridge: a television UI mode or the leanback feature.
     */
    private fun isTelevisionDevice(): Boolean =
        (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
            Configuration.UI_MODE_TYPE_TELEVISION ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
}
