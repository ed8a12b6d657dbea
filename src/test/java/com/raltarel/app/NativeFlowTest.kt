/*
 * Drives the native screens under Robolectric against the stub backend. LoginActivity,
 * HomeActivity and PlayerActivity are built with buildActivity, driven through their views and key
 * events, and checked through the Session store, toasts and the intents each one starts. The
 * @Before hook clears the session, so each test sets its own starting state, either by signing in
 * through the form or by saving a token from backendLogin before building the screen. Asynchronous
 * results are awaited with waitUntil.
 */
package com.raltarel.app

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.media3.common.MimeTypes
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 1-5: sign in, catalog, category filter, sign out and watching a channel, against the stub backend. */
@RunWith(RobolectricTestRunner::class)
class NativeFlowTest {
    /**
     * Application context shared by every Session read and write.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before
    fun noSession() = Session.clear(ctx)

    /**
     * Returns as soon as the button is clicked; callers wait for the outcome themselves.
     */
    private fun signIn(user: String, pass: String): LoginActivity {
        stubs.BackendServer.ensureStarted()
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        a.findViewById<TextInputEditText>(R.id.inputUser).setText(user)
        a.findViewById<TextInputEditText>(R.id.inputPass).setText(pass)
        a.findViewById<View>(R.id.btnLogin).performClick()
        return a
    }

    @Test
    fun signInSavesTokenAndOpensCatalog() {
        // The spaces around the user name are expected to be trimmed before saving, giving demo.
        val a = signIn(" demo ", "demo123")
        waitUntil { a.isFinishing }
        assertEquals("demo", Session.user(ctx))
        assertTrue(Session.token(ctx)!!.isNotBlank())
        assertEquals(HomeActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun signInRulesBlankFieldAndRefusedPassword() {
        // An empty password is refused locally: a toast appears and the progress indicator stays
        // hidden.
        val blank = signIn("demo", "")
        assertEquals("Usuario y contraseña", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, blank.findViewById<View>(R.id.progress).visibility)

        // The stub backend refuses this password; the error box appears asynchronously, the button
        // is usable again, and nothing is stored or started.
        val refused = signIn("demo", "mala")
        val error = refused.findViewById<TextView>(R.id.errorBox)
        waitUntil { error.visibility == View.VISIBLE }
        assertEquals("Usuario o contraseña incorrectos", error.text.toString())
        assertTrue(refused.findViewById<View>(R.id.btnLogin).isEnabled)
        assertNull(Session.token(ctx))
        assertNull(shadowOf(refused).nextStartedActivity)
    }

    private fun home(): HomeActivity {
        // Saves a token obtained from the stub backend so the catalog screen opens signed in.
        Session.save(ctx, backendLogin(), "demo")
        val a = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The grid's adapter being set is the sign that the catalog is shown.
        waitUntil { a.findViewById<RecyclerView>(R.id.channelGrid).adapter != null }
        return a
    }

    private fun RecyclerView.item(pos: Int): View {
        // Creates and binds a holder directly, using view type 0 for every position, so items can
        // be read and clicked without a layout pass.
        val holder = adapter!!.createViewHolder(this, 0)
        @Suppress("UNCHECKED_CAST")
        (adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(holder, pos)
        return holder.itemView
    }

    @Test
    fun catalogListsCategoriesAndChannelsByNumberAndFilters() {
        val a = home()
        val cats = a.findViewById<RecyclerView>(R.id.categoryList)
        val grid = a.findViewById<RecyclerView>(R.id.channelGrid)
        assertEquals("demo", a.findViewById<TextView>(R.id.userLabel).text.toString())
        assertEquals(listOf("Todos", "Noticias", "Deportes", "Cine", "Infantil"),
            (0 until cats.adapter!!.itemCount).map { (cats.item(it) as TextView).text.toString() })
        assertEquals(listOf("1", "2", "3", "4"),
            (0 until grid.adapter!!.itemCount).map { grid.item(it).findViewById<TextView>(R.id.chNum).text.toString() })

        cats.item(2).performClick()
        assertEquals(1, grid.adapter!!.itemCount)
        assertEquals("Deportes Uno", grid.item(0).findViewById<TextView>(R.id.chName).text.toString())
        cats.item(4).performClick()
        assertEquals(0, grid.adapter!!.itemCount)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.empty).visibility)
        cats.item(0).performClick()
        assertEquals(4, grid.adapter!!.itemCount)
        assertEquals(View.GONE, a.findViewById<View>(R.id.empty).visibility)
    }

    @Test
    fun catalogWithoutOrWithExpiredSessionGoesToSignIn() {
        // Without a session the catalog finishes at once and starts the login screen.
        val none = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertTrue(none.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(none).nextStartedActivity.component!!.className)

        // A session for the caducado account is saved; the catalog waits for the backend's
        // rejection, then clears the token and goes to login.
        Session.save(ctx, backendLogin("caducado", "caducado1"), "caducado")
        val expired = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitUntil { expired.isFinishing }
        assertNull(Session.token(ctx))
        assertEquals(LoginActivity::class.java.name, shadowOf(expired).nextStartedActivity.component!!.className)
    }

    @Test
    fun signOutClearsSession() {
        val a = home()
        a.findViewById<View>(R.id.btnLogout).performClick()
        assertNull(Session.token(ctx))
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun channelOpensPlayerByTapOrEnterOnRelease() {
        val a = home()
        val grid = a.findViewById<RecyclerView>(R.id.channelGrid)
        // A tap on the first channel, number 1, starts the player with id 11 and the channel's
        // name and number as extras.
        grid.item(0).performClick()
        val open = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, open.component!!.className)
        assertEquals(11, open.getIntExtra("channel_id", 0))
        assertEquals("Deportes Uno", open.getStringExtra("channel_name"))
        assertEquals(1, open.getIntExtra("channel_number", 0))

        // Focus needs a laid-out child, so the test waits until the grid has at least two.
        waitUntil { grid.childCount > 1 }
        grid.getChildAt(1).requestFocus()
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        // nextStartedActivity already consumed the earlier intent, so null here shows that key
        // down alone starts nothing; the release then starts channel 12.
        assertNull(shadowOf(a).nextStartedActivity)
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        assertEquals(12, shadowOf(a).nextStartedActivity.getIntExtra("channel_id", 0))
    }

    /**
     * Builds a player for the given id with fixed name and number extras and returns the
     * controller, so the test can drive its lifecycle.
     */
    private fun player(id: Int) = Robolectric.buildActivity(PlayerActivity::class.java,
        Intent(ctx, PlayerActivity::class.java).putExtra("channel_id", id).putExtra("channel_name", "Deportes Uno").putExtra("channel_number", 1)
    ).setup()

    @Test
    fun playerPlaysHlsAndRetriesOnceThroughProxy() {
        Session.save(ctx, backendLogin(), "demo")
        val controller = player(11)
        val a = controller.get()
        assertEquals("1 · Deportes Uno", a.findViewById<TextView>(R.id.osdTitle).text.toString())
        val view = a.findViewById<androidx.media3.ui.PlayerView>(R.id.playerView)
        // The origin stream fails in the stub backend, so the player moves to the proxy URL; the
        // long timeout leaves room for that retry.
        waitUntil(30_000) { view.player?.currentMediaItem?.localConfiguration?.uri.toString().endsWith("/proxy/11/master.m3u8") }
        assertEquals("https://tv-service.example/proxy/11/master.m3u8", view.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertEquals(MimeTypes.APPLICATION_M3U8, view.player!!.currentMediaItem!!.localConfiguration!!.mimeType)

        // Back finishes the player.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(a.isFinishing)
        // Finished, it is destroyed as Android destroys it, so its player stops and cannot reach later tests.
        controller.pause().stop().destroy()
    }

    @Test
    fun playerClosesOnChannelIdZero() {
        Session.save(ctx, backendLogin(), "demo")
        // Id 0 closes the player and shows the Sesión inválida toast.
        assertTrue(player(0).get().isFinishing)
        assertEquals("Sesión inválida", ShadowToast.getTextOfLatestToast())
    }
}
