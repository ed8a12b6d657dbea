/*
 * Calls CodexBridge methods directly, as the panel's JavaScript would, on a started MainActivity
 * from panelActivity. Each test checks the resulting views, preferences, notifications, Session
 * state, player and the JavaScript sent back into the WebView. Most bridge calls post their view
 * work, so tests idle the main looper before asserting; idling for a duration also advances the
 * clock for timers. Player tests save a session and wait on the stub backend's qualities or media
 * item.
 */
package com.raltarel.app

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import android.view.ViewGroup
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.AspectRatioFrameLayout
import java.time.Duration
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 7: the calls the panel's JavaScript makes on CodexBridge. */
@RunWith(RobolectricTestRunner::class)
class PanelBridgeTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh activity and bridge.
     */
    private val a = panelActivity()
    private val bridge = CodexBridge(a)
    /**
     * Text of the most recent evaluateJavascript call, or empty when none was made; tests search
     * it for callbacks sent to the panel.
     */
    private val js get() = shadowOf(a.binding.webView).lastEvaluatedJavascript.orEmpty()

    /**
     * Runs due main-looper tasks and advances the clock by ms, so a call with 0 only flushes
     * posted work.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * A running player posts its events to the main looper whenever its own threads get to them, and
     * a view change that one of them makes asks for a frame, which moves Robolectric's clock on by
     * 15 ms then and there, even inside idleFor. The timers are therefore measured while no player
     * runs, and each test's player is released, as onDestroy releases it, so it cannot reach the next.
     */
    @After
    fun releasePlayer() {
        a.nativePlayer?.release()
    }

    private val ViewGroup.children get() = (0 until childCount).map { getChildAt(it) }

    /**
     * The status pill is the first direct TextView child of the root that has no id; this is null
     * until one is added.
     */
    private fun pill(): TextView? = a.binding.root.children.filterIsInstance<TextView>().firstOrNull { it.id == View.NO_ID }

    private fun notifications() = shadowOf(a.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Test
    fun themeAccentIsSavedAndAppliedButUnparsableIgnored() {
        // A valid hex accent is stored and tints the player spinner; an unparsable one leaves the
        // stored value unchanged.
        bridge.setThemeAccent("#00ff00")
        idle()
        val prefs = a.getSharedPreferences("codex_native", Context.MODE_PRIVATE)
        assertEquals("#00ff00", prefs.getString("theme_accent", null))
        assertEquals(Color.GREEN, a.binding.playerLoading.indeterminateTintList!!.defaultColor)
        bridge.setThemeAccent("verde")
        idle()
        assertEquals("#00ff00", prefs.getString("theme_accent", null))
    }

    @Test
    fun deviceAndNotificationQueries() {
        // The defaults are not a TV and notifications allowed; once notifications are disabled, a
        // request for the notification permission is recorded after the posted work runs.
        assertFalse(bridge.isTvDevice())
        assertTrue(bridge.areNotificationsEnabled())
        notifications().setNotificationsEnabled(false)
        assertFalse(bridge.areNotificationsEnabled())
        bridge.requestNotifications()
        idle()
        assertTrue(shadowOf(a).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
    }

    @Test
    fun planWatermarkShowsTextAndBlankHidesIt() {
        bridge.setPlanWatermark("Plan Premium")
        idle()
        assertEquals(View.VISIBLE, a.binding.planWatermark.visibility)
        assertEquals("Plan Premium", a.binding.planWatermark.text.toString())
        // Blank text hides the watermark.
        bridge.setPlanWatermark(" ")
        idle()
        assertEquals(View.GONE, a.binding.planWatermark.visibility)
    }

    @Test
    fun apkUpdateWaitsForInstallPermissionThenReachesInstaller() {
        stubs.BackendServer.ensureStarted()
        val url = "https://tv-service.example/downloads/codex-update.apk"
        // Without the install permission the URL waits and the settings screen opens.
        // continueApkInstall stays false until the permission is granted, then starts the download
        // and the install session. A further call finds nothing pending.
        shadowOf(a.packageManager).setCanRequestPackageInstalls(false)
        assertFalse(bridge.installApkUpdate(url))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).nextStartedActivity.action)
        assertFalse(bridge.continueApkInstall())

        shadowOf(a.packageManager).setCanRequestPackageInstalls(true)
        assertTrue(bridge.continueApkInstall())
        waitUntil { a.packageManager.packageInstaller.allSessions.isNotEmpty() }
        waitUntil { java.io.File(a.cacheDir, "update.apk").length() > 0 }
        assertFalse(bridge.continueApkInstall())
    }

    @Test
    fun statusPillHidesAfterClampedDurationOrWhenBlank() {
        // The 300 ms asked for is raised: the pill is still visible at 999 ms and gone at 1000 ms,
        // so 1000 ms is the shortest delay observed.
        bridge.showStatus("Hola", 300)
        idle()
        assertEquals("Hola", pill()!!.text.toString())
        assertEquals(View.VISIBLE, pill()!!.visibility)
        idle(999)
        assertEquals(View.VISIBLE, pill()!!.visibility)
        idle(1)
        assertEquals(View.GONE, pill()!!.visibility)

        // A blank message sent right after another hides the pill at once.
        bridge.showStatus("Otra", 0)
        bridge.showStatus("", 0)
        idle()
        assertEquals(View.GONE, pill()!!.visibility)
    }

    @Test
    fun panelNotificationPostsOnChannelOrFallsBackToPill() {
        // With notifications allowed on a phone, one notification is posted on the panel_messages
        // channel and no pill is created; once notifications are disabled, the title alone goes to
        // the pill and no second notification is posted.
        bridge.panelNotification("Aviso", "Mañana hay partido", 3000)
        idle()
        val posted = notifications().allNotifications.single()
        assertEquals("panel_messages", posted.channelId)
        assertNull(pill())

        notifications().setNotificationsEnabled(false)
        bridge.panelNotification("Aviso", null, 3000)
        idle()
        assertEquals("Aviso", pill()!!.text.toString())
        assertEquals(1, notifications().allNotifications.size)
    }

    @Test
    @Config(qualifiers = "television")
    fun onTvPanelNotificationUsesPill() {
        // The television qualifier makes the bridge report a TV, and the notification becomes a
        // pill with the title and body on separate lines.
        assertTrue(bridge.isTvDevice())
        bridge.panelNotification("Aviso", "Cuerpo", 3000)
        idle()
        assertEquals("Aviso\nCuerpo", pill()!!.text.toString())
        assertTrue(notifications().allNotifications.isEmpty())
    }

    @Test
    fun sessionIsSavedAndClearedAndClearingStopsPlayer() {
        // A blank user name is stored as Usuario; an empty token clears the session.
        bridge.setSession("tok-1", " ")
        assertEquals("tok-1", Session.token(a))
        assertEquals("Usuario", Session.user(a))
        bridge.setSession("", null)
        assertNull(Session.token(a))

        bridge.setSession("tok-2", "ana")
        // Clearing the session also stops playback, which is reported to the panel as the stopped
        // state.
        bridge.clearSession()
        idle()
        assertNull(Session.token(a))
        assertTrue(js.contains("onState('stopped',0,'')"))
    }

    private fun playNews(): ExoPlayer {
        Session.save(a, backendLogin(), "demo")
        // Bounds are set first; the wait ends when the stub backend's four qualities are listed.
        bridge.setPlayerBounds(10f, 20f, 320f, 180f)
        bridge.playChannel(10, "Noticias 24", 3)
        waitUntil { JSONArray(bridge.getQualities()).length() == 4 }
        return a.binding.nativePlayer.player as ExoPlayer
    }

    @Test
    fun playerPlaysChannelInBoundsAndReportsQualities() {
        // A non-numeric id string and id 0 both leave no player attached.
        bridge.playChannelStr("abc", "x", "1")
        bridge.playChannel(0, "x", 1)
        idle()
        assertNull(a.binding.nativePlayer.player)

        val player = playNews()
        assertEquals("https://tv-service.example/hls/10/master.m3u8", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        val density = a.resources.displayMetrics.density
        // Bounds arrive in density-independent units: a width of 320 at density 2.0 becomes 640
        // px.
        assertEquals((320 * density).toInt(), a.binding.nativePlayer.layoutParams.width)
        assertEquals(View.VISIBLE, a.binding.nativePlayer.visibility)
        val heights = JSONArray(bridge.getQualities()).let { q -> (0 until q.length()).map { q.getJSONObject(it).getInt("h") } }
        // Qualities are listed highest first, duplicates included, and currentHeight reports 0
        // here.
        assertEquals(listOf(1080, 720, 720, 480), heights)
        assertEquals(0, bridge.currentHeight())

        // 0:1 ends up as the single selector override, with track index 1; auto removes every
        // override.
        bridge.setQuality("0:1")
        idle()
        val selector = player.trackSelector as DefaultTrackSelector
        assertEquals(listOf(1), selector.parameters.overrides.values.single().trackIndices)
        bridge.setQuality("auto")
        idle()
        assertTrue(selector.parameters.overrides.isEmpty())

        // When panel UI covers the player, its view turns INVISIBLE, not GONE; stopPlayback
        // detaches the player and sends the stopped state.
        bridge.setUiCovered(true)
        idle()
        assertEquals(View.INVISIBLE, a.binding.nativePlayer.visibility)
        bridge.stopPlayback()
        idle()
        assertNull(a.binding.nativePlayer.player)
        assertTrue(js.contains("onState('stopped'"))
    }

    @Test
    fun playerFallsBackOnceToProxyWhenOriginFails() {
        Session.save(a, backendLogin(), "demo")
        // Channel 11's origin fails in the stub backend, so the media item is replaced once, by
        // the proxy URL.
        bridge.playChannel(11, "Deportes Uno", 1)
        waitUntil { a.binding.nativePlayer.player?.currentMediaItem?.localConfiguration?.uri.toString().contains("/proxy/") }
        assertEquals("https://tv-service.example/proxy/11/master.m3u8", a.binding.nativePlayer.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
    }

    @Test
    fun clearKeyChannelGetsClearKeyDrmAndBase64UrlIds() {
        Session.save(a, backendLogin(), "demo")
        // Channel 12 carries ClearKey DRM.
        bridge.playChannel(12, "Cine Clásico", 2)
        waitUntil { a.binding.nativePlayer.player?.currentMediaItem != null }
        assertEquals(C.CLEARKEY_UUID, a.binding.nativePlayer.player!!.currentMediaItem!!.localConfiguration!!.drmConfiguration!!.scheme)

        // toClearKeyId is private, so it is reached by reflection: a dashed hex id in either
        // letter case becomes base64url text, and anything that is not hex comes back unchanged.
        val toId = NativePlayer::class.java.getDeclaredMethod("toClearKeyId", String::class.java).apply { isAccessible = true }
        assertEquals("ASNFZ4mrze8BI0VniavN7w", toId.invoke(a.nativePlayer, "01234567-89ab-cdef-0123-456789ABCDEF"))
        assertEquals("not-hex", toId.invoke(a.nativePlayer, "not-hex"))
    }

    @Test
    fun osdFillsLabelsCyclesFitListsBestQualitiesAndHides() {
        val osd = a.binding.osdOverlay
        // Labels come from the JSON; with no quality chosen the label shows Auto, and fitMode fill
        // shows Estirar. Without input the OSD stays up for 6500 ms: visible at 6499, hidden at
        // 6500.
        bridge.showNativeOsd("""{"cat":"Noticias","title":"Edición central","channel":"3 · Noticias 24","fitMode":"fill"}""")
        idle()
        assertTrue(a.nativeOsd!!.isVisible)
        assertEquals("Edición central", osd.osdTitle.text.toString())
        assertEquals("Noticias", osd.osdCat.text.toString())
        assertEquals("Auto", osd.btnQualityLabel.text.toString())
        assertEquals("Estirar", osd.btnFitLabel.text.toString())
        idle(6_499)
        assertTrue(a.nativeOsd!!.isVisible)
        idle(1)
        assertFalse(a.nativeOsd!!.isVisible)

        // With a player running, fit clicks cycle from fill to fit (Normal) to zoom, reporting
        // cover to the panel.
        playNews()
        bridge.showNativeOsd("""{"fitMode":"fill"}""")
        idle()
        osd.btnFit.performClick()
        assertEquals("Normal", osd.btnFitLabel.text.toString())
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, a.binding.nativePlayer.resizeMode)
        osd.btnFit.performClick()
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, a.binding.nativePlayer.resizeMode)
        assertTrue(js.contains("action('fit','cover')"))

        osd.btnQuality.performClick()
        val rows = osd.qualityList.children.map { (it as TextView).text.toString() }
        // The two 720 tracks share one row, so the list holds the automatic row plus three
        // heights; picking the 720p row selects 0:1 and reports it to the panel.
        assertEquals(listOf("Automática\nSegún conexión", "1080p\n6.0 Mb/s", "720p\n3.0 Mb/s", "480p\n1.2 Mb/s"), rows)
        osd.qualityList.getChildAt(2).performClick()
        assertEquals("720p", osd.btnQualityLabel.text.toString())
        assertTrue(js.contains("action('quality','0:1')"))

        // Guide hides the OSD and hands the action to the panel; a null payload falls back to the
        // En vivo title, and Back closes the OSD through the activity's callback.
        osd.btnGuide.performClick()
        assertFalse(a.nativeOsd!!.isVisible)
        assertTrue(js.contains("action('guide')"))
        bridge.showNativeOsd(null)
        idle()
        assertEquals("En vivo", osd.osdTitle.text.toString())
        a.onBackPressedDispatcher.onBackPressed()
        assertFalse(a.nativeOsd!!.isVisible)
    }
}
