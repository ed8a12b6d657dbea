package com.raltarel.app

import android.os.Looper
import android.view.View
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.BackendServer

/**
 * Runs the main looper, where the app's coroutines and the player report, until [done] holds. The
 * clock moves with real time, so delayed work on the player's own thread comes due.
 */
fun waitUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return
        assertTrue("condition not met in $timeoutMs ms", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

/** A real session token from the stub backend. */
fun backendLogin(user: String = "demo", pass: String = "demo123"): String {
    BackendServer.ensureStarted()
    return ApiClient.login(user, pass)
}

/**
 * Tests begin behind the integrity check, which fails here: the screens are put back as the layout
 * has them and the panel is started as onCreate starts it once Integrity.verify has passed.
 */
fun MainActivity.beginBehindCheck(): MainActivity {
    binding.tamper.visibility = View.GONE
    binding.splash.visibility = View.VISIBLE
    binding.webView.visibility = View.VISIBLE
    startPanel()
    return this
}

fun panelActivity(): MainActivity {
    return Robolectric.buildActivity(MainActivity::class.java).setup().get().beginBehindCheck()
}
