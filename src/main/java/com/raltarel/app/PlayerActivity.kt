/*
 * Plays one channel full screen: onCreate reads the channel extras and the session token, fetches
 * a PlayInfo off the main thread and hands it to startPlayback, which builds an ExoPlayer for the
 * stream type. The fields playInfo and triedProxy are shared between that first start and the
 * player's error listener, which may restart playback once through the server proxy URL. Each
 * start releases the previous player first, and onStart, onStop and onDestroy then drive the
 * current one.
 */
package com.raltarel.app

import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.annotation.OptIn
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.raltarel.app.databinding.ActivityPlayerBinding
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Reproductor con fallback a proxy del servidor y reintento. */
class PlayerActivity : AppCompatActivity() {

    /**
     * Bound in onCreate before any other member uses it; releasePlayer and the player listener
     * both depend on it.
     */
    private lateinit var binding: ActivityPlayerBinding
    /**
     * Null before the first start and after releasePlayer; replaced on every call to
     * startPlayback.
     */
    private var player: ExoPlayer? = null
    private var playInfo: ApiClient.PlayInfo? = null
    /**
     * Becomes true once the proxy URL has been used, so a failure on the proxy stream does not
     * trigger another retry.
     */
    private var triedProxy = false

    @OptIn(markerClass = [UnstableApi::class])
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draws edge to edge; together with hideSystemUi this lets the video cover the system bar
        // areas.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        binding = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        hideSystemUi()

        // A missing extra gives 0, which the session check below rejects.
        val channelId = intent.getIntExtra("channel_id", 0)
        val channelName = intent.getStringExtra("channel_name") ?: "Canal"
        val channelNum = intent.getIntExtra("channel_number", 0)
        binding.osdTitle.text = "$channelNum · $channelName"

        binding.btnBack.setOnClickListener { finish() }

        val token = Session.token(this)
        // Leaves before any network call when no token is stored or no valid channel id arrived.
        if (token.isNullOrBlank() || channelId <= 0) {
            Toast.makeText(this, "Sesión inválida", Toast.LENGTH_SHORT).show(); finish(); return
        }

        binding.status.text = "Conectando…"; binding.loading.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                // The request runs on the IO dispatcher; the result is assigned back on the main
                // thread, where startPlayback reads it.
                playInfo = withContext(Dispatchers.IO) { ApiClient.play(token, channelId) }
                // primer intento: url directa; el proxy solo si no hay url directa
                val useProxy = playInfo?.playUrl.isNullOrBlank() && !playInfo?.proxyUrl.isNullOrBlank()
                // Marks a proxy-first start, so the error listener will not retry the same proxy.
                // For example, a null playUrl with a proxyUrl gives true; when both are set it
                // gives false, and the proxy stays available as the fallback.
                triedProxy = useProxy
                startPlayback(useProxy)
            } catch (e: CancellationException) {
                // Rethrown so that leaving the activity cancels the coroutine normally instead of
                // being shown as an error.
                throw e
            } catch (e: Exception) {
                binding.loading.visibility = View.GONE
                binding.status.visibility = View.VISIBLE
                binding.status.text = e.message ?: "Error"
                Toast.makeText(this@PlayerActivity, e.message, Toast.LENGTH_LONG).show()
            }
        }
    }

    @OptIn(markerClass = [UnstableApi::class])
    private fun startPlayback(useProxy: Boolean) {
        // Nothing can play until the API call has stored a result.
        val info = playInfo ?: return
        // Without the proxy flag, a null playUrl falls back to proxyUrl; a blank but non-null
        // playUrl is kept and then stopped by the check below.
        val url = if (useProxy) info.proxyUrl else (info.playUrl ?: info.proxyUrl)
        if (url.isNullOrBlank()) { binding.status.text = "Sin URL de stream"; return }
        binding.status.text = "Reproduciendo…"
        // Frees the previous player, including the failed one when this is called from that
        // player's own error listener.
        releasePlayer()

        // Redirects between http and https are followed; a User-Agent entry in the server headers
        // takes precedence over the built-in default.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15000).setReadTimeoutMs(20000)
            .setUserAgent(info.headers["User-Agent"] ?: "CodexDigitalNative/3.0")
        // Every server header is sent on each request, including any User-Agent already set above.
        if (info.headers.isNotEmpty()) httpFactory.setDefaultRequestProperties(info.headers)

        // The type is matched case-insensitively: "DASH" gives MPD and "mp4" gives MP4, while any
        // other value, unknown ones included, is treated as HLS. The switch below picks the media
        // source from the same type, so the two must stay in step.
        val mime = when (info.type.lowercase(Locale.ROOT)) {
            "dash" -> MimeTypes.APPLICATION_MPD
            "mp4" -> MimeTypes.VIDEO_MP4
            else -> MimeTypes.APPLICATION_M3U8
        }
        val mediaItem = MediaItem.Builder().setUri(Uri.parse(url)).setMimeType(mime).build()

        val source = when (info.type.lowercase(Locale.ROOT)) {
            "dash" -> DashMediaSource.Factory(httpFactory).createMediaSource(mediaItem)
            "mp4" -> ProgressiveMediaSource.Factory(httpFactory).createMediaSource(mediaItem)
            else -> HlsMediaSource.Factory(httpFactory).createMediaSource(mediaItem) // HLS por defecto
        }

        val p = ExoPlayer.Builder(this).build()
        binding.playerView.player = p
        p.setMediaSource(source)
        p.playWhenReady = true
        // playWhenReady is set before prepare, so playback begins as soon as the first buffer is
        // ready.
        p.prepare()

        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // The status text and spinner are hidden only once frames can be shown; buffering
                // brings the spinner back.
                if (state == Player.STATE_READY) {
                    binding.status.visibility = View.GONE
                    binding.loading.visibility = View.GONE
                }
                if (state == Player.STATE_BUFFERING) binding.loading.visibility = View.VISIBLE
            }
            override fun onPlayerError(error: PlaybackException) {
                // si falló con la url directa, reintentar por el proxy del servidor
                if (!triedProxy && !info.proxyUrl.isNullOrBlank() && info.proxyUrl != url) {
                    // The retry happens only once, and only when a proxy exists that differs from
                    // the URL that just failed. The flag is set before the restart, so an error on
                    // the proxy ends in the else branch.
                    triedProxy = true
                    binding.status.visibility = View.VISIBLE
                    binding.status.text = "Reintentando por proxy…"
                    startPlayback(useProxy = true)
                } else {
                    binding.status.visibility = View.VISIBLE
                    binding.status.text = "Error de reproducción"
                    Toast.makeText(this@PlayerActivity, error.message ?: "Error", Toast.LENGTH_LONG).show()
                }
            }
        })

        p.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
        // Stored last; the old player was already released at the top of this method.
        player = p
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back and Escape close the activity directly, and playback then ends through onDestroy.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) { finish(); return true }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Only pauses, keeping the player and its buffer; onStart resumes it and it is released in
     * onDestroy.
     */
    override fun onStart() { super.onStart(); player?.playWhenReady = true }
    override fun onStop() { super.onStop(); player?.playWhenReady = false }
    /**
     * The player is released before the superclass call, while the binding's view still holds it.
     */
    override fun onDestroy() { releasePlayer(); super.onDestroy() }

    private fun releasePlayer() {
        // The view is detached first so it no longer uses a player that is being released.
        binding.playerView.player = null
        player?.release()
        player = null
    }

    private fun hideSystemUi() {
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        // The bars stay hidden; a swipe shows them briefly, and they then hide again on their own.
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
