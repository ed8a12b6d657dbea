package com.raltarel.app

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun tamper() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, a.binding.tamper.visibility)
        a.startPanel()
        stubs.BackendServer.ensureStarted()
        println(ApiClient.login("demo", "demo123"))
    }
}
