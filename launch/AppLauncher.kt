// The start: plays the host's part (Android's launcher) under Robolectric, with the stub backend
// running. It launches MainActivity and HomeActivity, the native flow's start, as the launcher
// entries do, and prints what each screen shows. Run: see README.md.
package com.raltarel.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString().ifBlank { v.hint?.toString() ?: "" }).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun show(activity: Activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        println("== ${activity.javaClass.simpleName} ==")
        texts(activity.window.decorView).forEach { println("  $it") }
        shadowOf(activity).nextStartedActivity?.let { next ->
            val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            show(Robolectric.buildActivity(cls, next).setup().get())
        }
    }

    @Test
    fun launch() {
        stubs.BackendServer.ensureStarted()
        for (entry in listOf(MainActivity::class.java, HomeActivity::class.java)) {
            val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            show(Robolectric.buildActivity(entry, launcher).setup().get())
        }
    }
}
