/*
 * Lets the page inside the WebView drive the native layer: theme accent, notification permission
 * and status, a status pill, panel notifications, session storage, playback, player bounds,
 * quality and the on-screen display. Calls arrive on a WebView background thread, so each method
 * that touches views or the player hands its work to the UI thread with runOnUiThread, while the
 * plain queries answer straight from the calling thread. The status pill is built lazily on first
 * use, then kept in statusView and reused, with statusHide holding its single pending hide timer.
 * panelNotification falls back to the pill whenever a system notification cannot be shown.
 */
package com.raltarel.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.webkit.JavascriptInterface
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** JS↔Kotlin bridge exposed to the WebView. */
class CodexBridge(private val activity: MainActivity) {

    /**
     * Created once by the first showStatus call and added to the root layout; later calls only
     * change its text and visibility.
     */
    private var statusView: TextView? = null
    /**
     * The most recent auto-hide task, kept so the next showStatus can cancel it before it hides
     * newer text.
     */
    private var statusHide: Runnable? = null

    @JavascriptInterface
    fun isNativePlayer(): Boolean = true

    /** Apply the panel theme accent to the native UI (splash + loading) immediately. */
    @JavascriptInterface
    fun setThemeAccent(hex: String?) {
        // A null or unparsable value makes parseColor throw, so the method returns before anything
        // is stored or recoloured.
        val color = try {
            Color.parseColor(hex)
        } catch (_: Exception) {
            return
        }
        // The raw string is saved, not the parsed int, under theme_accent in the codex_native
        // preferences; apply writes in the background.
        activity.getSharedPreferences("codex_native", Context.MODE_PRIVATE)
            .edit()
            .putString("theme_accent", hex)
            .apply()
        activity.runOnUiThread {
            activity.binding.playerLoading.indeterminateTintList = ColorStateList.valueOf(color)
            activity.updateSplashAccent(color)
        }
    }

    /** True on TV devices. */
    @JavascriptInterface
    fun isTvDevice(): Boolean = activity.isTelevisionDevice()

    @JavascriptInterface
    fun areNotificationsEnabled(): Boolean = activity.areNativeNotificationsEnabled()

    @JavascriptInterface
    fun requestNotifications() {
        activity.requestNativeNotificationPermission()
    }

    @JavascriptInterface
    fun setPlanWatermark(text: String?) {
        activity.setPlanWatermark(text)
    }

    @JavascriptInterface
    fun installApkUpdate(url: String?): Boolean = activity.installApkUpdate(url)

    @JavascriptInterface
    fun continueApkInstall(): Boolean = activity.continueApkInstall()

    /**
     * Shows a status pill at the top of the screen. A blank text hides it; a positive duration
     * hides it again after the duration, clamped to 1–15 seconds.
     */
    @JavascriptInterface
    fun showStatus(text: String?, durationMs: Int) {
        activity.runOnUiThread {
            // The pill is white text on a dark, rounded, bordered background; all sizes are dp
            // values multiplied by density, for example 22 dp of padding at density 3 gives 66 px.
            val view = statusView ?: TextView(activity).apply {
                setTextColor(Color.WHITE)
                textSize = 15f
                gravity = Gravity.CENTER
                val pad = (22 * resources.displayMetrics.density).toInt()
                val vpad = (12 * resources.displayMetrics.density).toInt()
                setPadding(pad, vpad, pad, vpad)
                background = GradientDrawable().apply {
                    setColor(0xEE152029.toInt())
                    cornerRadius = 24 * resources.displayMetrics.density
                    // The stroke is one dp wide but never thinner than 1 px, even when density is
                    // below 1.
                    setStroke(
                        resources.displayMetrics.density.toInt().coerceAtLeast(1),
                        0x44FFFFFF
                    )
                }
                // The high elevation keeps the pill drawn above sibling views that have a lower
                // elevation.
                elevation = 64 * resources.displayMetrics.density
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
                // A polite live region makes accessibility services announce text changes without
                // interrupting speech.
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            }.also {
                val density = it.resources.displayMetrics.density
                activity.binding.root.addView(
                    it,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.TOP or Gravity.CENTER_HORIZONTAL
                    ).apply {
                        topMargin = (18 * density).toInt()
                        leftMargin = (24 * density).toInt()
                        rightMargin = (24 * density).toInt()
                    }
                )
                statusView = it
            }

            // This runs on every call, even when durationMs is 0 or less, so a timer from an
            // earlier call cannot hide newer text; with no new timer the pill then stays until the
            // next call.
            statusHide?.let { view.removeCallbacks(it) }
            // Text is capped at 600 characters; null or blank text leaves the pill GONE.
            view.text = text.orEmpty().take(600)
            view.visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
            view.bringToFront()

            if (durationMs > 0) {
                val runnable = Runnable { view.visibility = View.GONE }
                statusHide = runnable
                // Out-of-range durations are pulled into range: 300 becomes 1000 ms and 20000
                // becomes 15000 ms.
                view.postDelayed(runnable, durationMs.coerceIn(1_000, 15_000).toLong())
            }
        }
    }

    /**
     * System notification for panel messages. Falls back to the status pill on TV devices,
     * when notifications are disabled or when posting is not permitted.
     */
    @JavascriptInterface
    fun panelNotification(title: String?, body: String?, durationMs: Int) {
        // Same check as isTvDevice: a television UI mode or the leanback feature. It reads
        // configuration only, so it runs on the calling thread before any UI work.
        if ((activity.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
            Configuration.UI_MODE_TYPE_TELEVISION ||
            activity.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        ) {
            // Title and body are joined by a newline, and a null part is dropped; showStatus posts
            // to the UI thread itself.
            showStatus(listOfNotNull(title, body).joinToString("\n"), durationMs)
            return
        }

        activity.runOnUiThread {
            if (!NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
                showStatus(listOfNotNull(title, body).joinToString("\n"), durationMs)
                return@runOnUiThread
            }

            val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Channels exist only from API 26 on; creating one that already exists leaves it in
            // place, so repeating this on every call is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(
                    NotificationChannel(
                        "panel_messages",
                        "Avisos del panel",
                        NotificationManager.IMPORTANCE_DEFAULT
                    )
                )
            }

            val openApp = Intent(activity, MainActivity::class.java)
            // Request code 0 and the same plain intent are used every time, so all panel
            // notifications share one PendingIntent that FLAG_UPDATE_CURRENT refreshes.
            val contentIntent = PendingIntent.getActivity(
                activity,
                0,
                openApp,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // The title is capped at 160 characters and the body at 1000, and the same capped body
            // fills the expanded text.
            val notification = NotificationCompat.Builder(activity, "panel_messages")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title.orEmpty().take(160))
                .setContentText(body.orEmpty().take(1000))
                .setStyle(NotificationCompat.BigTextStyle().bigText(body.orEmpty().take(1000)))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build()
            try {
                // The remainder keeps the id a non-negative Int, for example an uptime of
                // 3000000000 gives 852516353, and each millisecond gives a different id, so
                // notifications stack rather than replace each other.
                val id = (SystemClock.uptimeMillis() % Int.MAX_VALUE).toInt()
                manager.notify(id, notification)
            } catch (_: SecurityException) {
                showStatus(listOfNotNull(title, body).joinToString("\n"), durationMs)
            }
        }
    }

    // ---- Session -------------------------------------------------------
    @JavascriptInterface
    fun setSession(token: String?, user: String?) {
        // A null or blank token counts as logout, and the registrar is unregistered while the
        // session is still stored.
        if (token.isNullOrBlank()) {
            FcmTokenRegistrar.unregister(activity)
            Session.clear(activity)
        } else {
            // A null or blank user name is stored as "Usuario"; the token is registered only after
            // the session is saved.
            Session.save(activity, token, user?.takeIf { it.isNotBlank() } ?: "Usuario")
            FcmTokenRegistrar.refreshAndRegister(activity)
        }
    }

    @JavascriptInterface
    fun clearSession() {
        FcmTokenRegistrar.unregister(activity)
        Session.clear(activity)
        activity.runOnUiThread { activity.nativePlayer?.stop() }
    }

    // ---- Playback ------------------------------------------------------
    @JavascriptInterface
    fun playChannel(channelId: Int, name: String?, number: Int) {
        // Ids of zero or below are dropped here, before anything reaches the UI thread; a null
        // name becomes "Canal".
        if (channelId <= 0) return
        activity.runOnUiThread {
            activity.nativePlayer?.play(channelId, name ?: "Canal", number)
        }
    }

    /** String-typed entry point for [playChannel]; an unparsable number becomes 0. */
    @JavascriptInterface
    fun playChannelStr(channelId: String?, name: String?, number: String?) {
        // An id that is null or not an integer aborts the call, while a bad number only becomes 0.
        val id = channelId?.toIntOrNull() ?: return
        val num = number?.toIntOrNull() ?: 0
        playChannel(id, name, num)
    }

    @JavascriptInterface
    fun stopPlayback() {
        activity.runOnUiThread { activity.nativePlayer?.stop() }
    }

    @JavascriptInterface
    fun setPlayerBounds(xCss: Float, yCss: Float, widthCss: Float, heightCss: Float) {
        activity.runOnUiThread {
            // Web coordinates are in CSS pixels and are scaled to device pixels, for example a
            // width of 320 at density 2.75 becomes 880; toInt truncates.
            val density = activity.resources.displayMetrics.density
            activity.nativePlayer?.setBounds(
                (xCss * density).toInt(),
                (yCss * density).toInt(),
                (widthCss * density).toInt(),
                (heightCss * density).toInt()
            )
        }
    }

    // ---- Quality / OSD -------------------------------------------------
    @JavascriptInterface
    fun setQuality(id: String?) {
        activity.runOnUiThread { activity.nativePlayer?.setQuality(id) }
    }

    /** Sync query: the player's qualities as JSON, or an empty array without a player. */
    @JavascriptInterface
    fun getQualities(): String = activity.nativePlayer?.qualitiesJson() ?: "[]"

    /**
     * Returns 0 when there is no player.
     */
    @JavascriptInterface
    fun currentHeight(): Int = activity.nativePlayer?.currentHeight() ?: 0

    /** Shows the native on-screen display described by the given JSON. */
    @JavascriptInterface
    fun showNativeOsd(json: String?) {
        activity.runOnUiThread { activity.nativeOsd?.show(json) }
    }

    @JavascriptInterface
    fun hideNativeOsd() {
        activity.runOnUiThread { activity.nativeOsd?.hide() }
    }

    /** Tells the native player whether the web UI currently covers it. */
    @JavascriptInterface
    fun setUiCovered(covered: Boolean) {
        activity.runOnUiThread { activity.nativePlayer?.setUiCovered(covered) }
    }
}
