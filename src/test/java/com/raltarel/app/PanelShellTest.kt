/*
 * Builds MainActivity under Robolectric to check what the shell does at start, when connectivity
 * changes, through its lifecycle and with deep-link intents. Results are read from the WebView
 * shadow, the binding views, CodexAppState and the application shadow.
 */
package com.raltarel.app

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 6, 8 and 9: the panel shell's start, lifecycle and deep links. */
@RunWith(RobolectricTestRunner::class)
class PanelShellTest {
    @Test
    fun failedIntegrityShowsOnlyTamperScreen() {
        // A plain build stays on the tamper screen, with no player, no loaded URL and no bridge
        // registered.
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, a.binding.tamper.visibility)
        assertEquals(View.GONE, a.binding.splash.visibility)
        assertEquals(View.GONE, a.binding.webView.visibility)
        assertNull(a.nativePlayer)
        assertNull(shadowOf(a.binding.webView).lastLoadedUrl)
        assertNull(shadowOf(a.binding.webView).getJavascriptInterface("CodexBridge"))
    }

    @Test
    fun startLoadsPanelWithBridgeAndHidesSplashOnceLoaded() {
        // The started panel has the base URL loaded, CodexBridge registered, JavaScript on, and
        // the player and OSD created.
        val a = panelActivity()
        val web = shadowOf(a.binding.webView)
        assertEquals(BuildConfig.API_BASE, web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface("CodexBridge") is CodexBridge)
        assertTrue(a.binding.webView.settings.javaScriptEnabled)
        assertTrue(a.nativePlayer != null && a.nativeOsd != null)
        // The sphere logo is the last child added to logoWrap; the splash stays until the page
        // reports finished.
        assertTrue(a.binding.logoWrap.getChildAt(a.binding.logoWrap.childCount - 1) is SphereLogoView)
        assertEquals(View.VISIBLE, a.binding.splash.visibility)
        web.webViewClient.onPageFinished(a.binding.webView, BuildConfig.API_BASE)
        assertEquals(View.GONE, a.binding.splash.visibility)
    }

    @Test
    fun offlineScreenRetriesWhenConnectionReturns() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val connectivity = shadowOf(a.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val network = (a.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        // With no active network the offline screen shows and nothing loads; once the network
        // returns, Retry hides it and loads the remembered base URL.
        connectivity.setActiveNetworkInfo(null)
        a.beginBehindCheck()
        assertEquals(View.VISIBLE, a.binding.offline.visibility)
        assertNull(shadowOf(a.binding.webView).lastLoadedUrl)

        connectivity.setActiveNetworkInfo(network)
        a.binding.btnRetry.performClick()
        assertEquals(View.GONE, a.binding.offline.visibility)
        assertEquals(BuildConfig.API_BASE, shadowOf(a.binding.webView).lastLoadedUrl)
    }

    @Test
    fun foregroundFollowsActivityAndPlayerPausesThenIsReleased() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = controller.get()
        // Playback sets playWhenReady; pause and stop clear both the foreground flag and
        // playWhenReady, and start restores the flag.
        a.beginBehindCheck()
        assertTrue(CodexAppState.foreground)
        Session.save(a, backendLogin(), "demo")
        CodexBridge(a).playChannel(10, "Noticias 24", 3)
        waitUntil { a.binding.nativePlayer.player != null }
        val player = a.binding.nativePlayer.player!!
        assertTrue(player.playWhenReady)

        controller.pause().stop()
        assertFalse(CodexAppState.foreground)
        assertFalse(player.playWhenReady)
        controller.start()
        assertTrue(CodexAppState.foreground)
        // Destroy releases the player, clears nativePlayer, detaches the player from the view and
        // stops PlaybackService.
        controller.stop().destroy()
        assertNull(a.nativePlayer)
        assertNull(a.binding.nativePlayer.player)
        assertEquals(PlaybackService::class.java.name, shadowOf(a.application).nextStoppedService.component!!.className)
    }

    @Test
    fun deepLinkLoadsOnCreateAndOnNewIntent() {
        val first = Uri.parse("https://panel.example/app/?canal=5")
        // An https VIEW intent is loaded instead of the base URL, and a later one replaces it
        // through onNewIntent.
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, first)).setup()
        controller.get().beginBehindCheck()
        assertEquals(first.toString(), shadowOf(controller.get().binding.webView).lastLoadedUrl)

        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://panel.example/app/?aviso=9")))
        assertEquals("https://panel.example/app/?aviso=9", shadowOf(controller.get().binding.webView).lastLoadedUrl)
    }
}
