/*
 * Plays a channel's live stream in an ExoPlayer surface laid over the WebView and reports its
 * state back to the page through JavaScript callbacks. play() fetches the channel's play info off
 * the main thread, then startPlayback builds the HTTP source, optional ClearKey or Widevine DRM,
 * track selector and player; after an early error it rebuilds once with the proxy URL. The page
 * drives layout through setBounds and setUiCovered, and the stored rect and covered flag decide
 * whether the surface and the loading spinner are shown. Quality lists go out as JSON ids that
 * setQuality reads back against the same current track groups.
 */
package com.raltarel.app

import android.graphics.Color
import android.net.Uri
import android.util.Base64
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds at most one ExoPlayer at a time, because each new start goes through releasePlayer before
 * building the next one.
 */
class NativePlayer(
    private val activity: MainActivity,
    private val playerView: PlayerView,
    private val scope: CoroutineScope,
) {
    private var player: ExoPlayer? = null
    private var trackSelector: DefaultTrackSelector? = null
    private var playInfo: ApiClient.PlayInfo? = null
    /**
     * True once the proxy URL is in use or was the only URL given, so onPlayerError won't fall
     * back again.
     */
    private var triedProxy = false
    /**
     * Set when the direct URL reaches READY; after that, errors are reported instead of retried
     * through the proxy.
     */
    private var directReady = false
    /**
     * Fetch for the latest play() call; a new play(), stop() or release() cancels it.
     */
    private var playJob: Job? = null
    /**
     * Channel id sent with every onState callback; 0 after stop().
     */
    private var playingId = 0
    private var channelNumber = 0
    private var channelTitle = "Canal"

    /**
     * Example: number 7 and title News give "7 · News"; number 0 gives the title alone.
     */
    fun nowPlayingLabel(): String =
        if (channelNumber > 0) "$channelNumber · $channelTitle" else channelTitle

    init {
        playerView.setShutterBackgroundColor(Color.BLACK)
        playerView.setKeepContentOnPlayerReset(true)
        playerView.useController = false
        playerView.setBackgroundColor(Color.BLACK)
        // Raises the player above the WebView; the spinner uses 28 so it sits above this.
        playerView.elevation = activity.resources.displayMetrics.density * 24f
        // Reenvía los táctiles del reproductor al WebView, con coordenadas relativas a él.
        playerView.setOnTouchListener { _, ev ->
            val web = activity.binding.webView
            // Shifts the event by the player's offset from the WebView: player at screen (100,
            // 300) and WebView at (0, 100) give +100, +200, so the page gets the point it drew
            // under the player.
            val playerLoc = IntArray(2)
            val webLoc = IntArray(2)
            playerView.getLocationOnScreen(playerLoc)
            web.getLocationOnScreen(webLoc)
            // A copy is shifted and recycled after dispatch, leaving the original event untouched.
            val mapped = MotionEvent.obtain(ev)
            mapped.offsetLocation(
                (playerLoc[0] - webLoc[0]).toFloat(),
                (playerLoc[1] - webLoc[1]).toFloat(),
            )
            web.dispatchTouchEvent(mapped)
            mapped.recycle()
            // Always consumed, so the player view itself never handles touches.
            true
        }
    }

    /**
     * Read through the activity's binding on each access rather than cached.
     */
    private val loadingView: ProgressBar
        get() = activity.binding.playerLoading

    /** true si reproduce o debe reproducir en cuanto esté listo */
    val isPlaying: Boolean
        get() = player?.let { it.isPlaying || it.playWhenReady } ?: false

    /**
     * Last rect from setBounds. MIN_VALUE keeps the first call from matching; lastW of 2 or less
     * (-1 after hiding or stop) means no usable bounds and keeps the surface and spinner hidden.
     */
    private var lastX = Int.MIN_VALUE
    private var lastY = Int.MIN_VALUE
    private var lastW = Int.MIN_VALUE
    private var lastH = Int.MIN_VALUE
    /**
     * While true, neither the surface nor the spinner can be shown.
     */
    private var uiCovered = false

    fun setUiCovered(covered: Boolean) {
        uiCovered = covered
        if (covered) {
            playerView.visibility = View.INVISIBLE
            loadingView.visibility = View.GONE
            activity.nativeOsd?.hide()
        } else {
            // Uncovering doesn't force VISIBLE; the bounds are rechecked first.
            applySurfaceVisibility()
        }
    }

    fun setResizeMode(mode: Int) {
        playerView.resizeMode = mode
    }

    fun setLoading(loading: Boolean) {
        // With covered UI or no usable bounds the spinner stays hidden whatever loading says.
        if (uiCovered || lastW <= 2) {
            loadingView.visibility = View.GONE
            return
        }
        if (loading) {
            positionLoading()
            loadingView.visibility = View.VISIBLE
            loadingView.bringToFront()
            activity.nativeOsd?.ensureAbovePlayer()
        } else {
            loadingView.visibility = View.GONE
        }
    }

    /**
     * Centers a 56dp square on the stored rect: density 2 gives 112 px, and with x 0 and width
     * 1000 the left margin is 444.
     */
    private fun positionLoading() {
        val density = activity.resources.displayMetrics.density
        val lp = loadingView.layoutParams as FrameLayout.LayoutParams
        lp.width = (56 * density).toInt()
        lp.height = lp.width
        lp.leftMargin = lastX + (lastW - lp.width) / 2
        lp.topMargin = lastY + (lastH - lp.height) / 2
        lp.gravity = Gravity.TOP or Gravity.START
        loadingView.layoutParams = lp
        loadingView.elevation = density * 28f
    }

    /**
     * Order matters: the player is raised first, then the spinner, OSD and splash in turn, so
     * whatever is raised last ends on top.
     */
    private fun applySurfaceVisibility() {
        if (uiCovered || lastW <= 2) {
            playerView.visibility = View.INVISIBLE
            return
        }
        playerView.visibility = View.VISIBLE
        playerView.bringToFront()
        // Mantener el loading por encima del reproductor.
        if (loadingView.visibility == View.VISIBLE) {
            loadingView.bringToFront()
        }
        activity.nativeOsd?.ensureAbovePlayer()
        // El splash debe quedar por ENCIMA mientras sigue visible.
        if (activity.binding.splash.visibility == View.VISIBLE) {
            activity.binding.splash.bringToFront()
        }
    }

    fun setBounds(x: Int, y: Int, w: Int, h: Int) {
        // Width or height of 2 px or less hides the player and spinner; lastW is reset only if the
        // view wasn't already gone.
        if (w <= 2 || h <= 2) {
            if (playerView.visibility != View.GONE) {
                playerView.visibility = View.GONE
                loadingView.visibility = View.GONE
                lastW = -1
            }
            return
        }

        // Si el rect no cambió, no hacer NADA.
        if (x == lastX && y == lastY && w == lastW && h == lastH &&
            playerView.visibility == View.VISIBLE && !uiCovered
        ) {
            return
        }
        // Stored unclamped, while the margins below clamp negatives to 0; the spinner is centered
        // from these stored values.
        lastX = x
        lastY = y
        lastW = w
        lastH = h

        val lp = playerView.layoutParams as FrameLayout.LayoutParams
        lp.width = w
        lp.height = h
        lp.leftMargin = x.coerceAtLeast(0)
        lp.topMargin = y.coerceAtLeast(0)
        lp.gravity = Gravity.TOP or Gravity.START
        playerView.layoutParams = lp
        positionLoading()
        applySurfaceVisibility()
    }

    fun play(channelId: Int, name: String = "Canal", number: Int = 0) {
        // Ids of 0 or less are ignored; a missing or blank token reports an error and leaves the
        // current player alone.
        if (channelId <= 0) return
        val token = Session.token(activity)
        if (token.isNullOrBlank()) {
            notifyJs("error", "Sesión inválida")
            return
        }

        // Set before the fetch so onState callbacks already carry the new channel id.
        playingId = channelId
        channelTitle = name.ifBlank { "Canal" }
        channelNumber = number
        triedProxy = false
        directReady = false
        playJob?.cancel()
        setLoading(true)
        playJob = scope.launch {
            try {
                notifyJs("loading", "Cargando…")
                val info = withContext(Dispatchers.IO) {
                    ApiClient.play(token, channelId)
                }
                playInfo = info
                // The proxy goes first only when no direct URL exists; triedProxy then starts
                // true, so an error won't retry the same proxy.
                val preferProxy = info.playUrl.isNullOrBlank() && !info.proxyUrl.isNullOrBlank()
                triedProxy = preferProxy
                // The player is built on Main, where the views it attaches to live.
                withContext(Dispatchers.Main) {
                    startPlayback(useProxy = preferProxy)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { setLoading(false) }
                notifyJs("error", e.message ?: "Error")
            }
        }
    }

    /**
     * Unlike release(), also clears the channel id, hides the surface, marks the bounds unusable
     * and tells the page "stopped".
     */
    fun stop() {
        playJob?.cancel()
        playJob = null
        playingId = 0
        setLoading(false)
        releasePlayer()
        playerView.visibility = View.GONE
        lastW = -1
        PlaybackService.stop(activity)
        notifyJs("stopped", "")
    }

    /**
     * Tears down without notifying the page or changing visibility or stored bounds.
     */
    fun release() {
        playJob?.cancel()
        PlaybackService.stop(activity)
        releasePlayer()
    }

    fun setPaused(paused: Boolean) {
        val p = player ?: return
        // Without a player nothing happens; otherwise this also flips isPlaying.
        p.playWhenReady = !paused
        refreshNotification(!paused)

    }

    /** Al pasar a segundo plano se pausa y se detiene el servicio. */
    fun onAppBackground() {
        player?.playWhenReady = false
        PlaybackService.stop(activity)
    }

    fun onAppForeground() {
        PlaybackService.stop(activity)
    }

    private fun refreshNotification(playing: Boolean) {
        PlaybackService.stop(activity)
    }

    /**
     * Lists each video track with a known height as {id, h, br}; id is "group:track" over
     * currentTracks, so the third track of group 1 is "1:2". A negative, unset bitrate is sent as
     * 0; with no player the result is "[]".
     */
    fun qualitiesJson(): String {
        val p = player ?: return "[]"
        val arr = JSONArray()
        for ((groupIndex, g) in p.currentTracks.groups.withIndex()) {
            if (g.type != C.TRACK_TYPE_VIDEO) continue
            for (i in 0 until g.length) {
                val f = g.getTrackFormat(i)
                if (f.height > 0) {
                    arr.put(
                        JSONObject()
                            .put("id", "$groupIndex:$i")
                            .put("h", f.height)
                            .put("br", f.bitrate.coerceAtLeast(0)),
                    )
                }
            }
        }
        return arr.toString()
    }

    /**
     * "auto", null or blank clears video overrides so adaptive selection resumes; malformed or
     * out-of-range ids are ignored. Indices refer to currentTracks, so they only hold while the
     * tracks are unchanged.
     */
    fun setQuality(id: String?) {
        val p = player ?: return
        val ts = trackSelector ?: return
        if (id.isNullOrBlank() || id == "auto") {
            ts.parameters = ts.buildUponParameters()
                .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                .build()
            return
        }
        val parts = id.split(":")
        if (parts.size != 2) return
        val groupIndex = parts[0].toIntOrNull() ?: return
        val trackIndex = parts[1].toIntOrNull() ?: return
        val groups = p.currentTracks.groups
        if (groupIndex !in groups.indices) return
        val group = groups[groupIndex]
        if (trackIndex !in 0 until group.length) return
        // Earlier video overrides are cleared before one track is pinned, and video is enabled
        // again in case it was disabled.
        ts.parameters = ts.buildUponParameters()
            .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
            .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, false)
            .setOverrideForType(
                TrackSelectionOverride(group.mediaTrackGroup, listOf(trackIndex)),
            )
            .build()
    }

    /**
     * 0 when there is no player or no video format yet.
     */
    fun currentHeight(): Int =
        player?.videoFormat?.height?.coerceAtLeast(0) ?: 0

    private fun startPlayback(useProxy: Boolean) {
        val info = playInfo ?: return
        // Proxy mode takes proxyUrl; otherwise playUrl, falling back to proxyUrl when playUrl is
        // null.
        val url = if (useProxy) info.proxyUrl else (info.playUrl ?: info.proxyUrl)
        if (url.isNullOrBlank()) {
            notifyJs("error", "Sin URL de stream")
            return
        }

        releasePlayer()

        // A User-Agent from the play info wins over the built-in one; all headers also go on each
        // request, including Widevine license calls that reuse this factory.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(30_000)
            .setUserAgent(info.headers["User-Agent"] ?: "CodexDigitalNative/3.6")
        if (info.headers.isNotEmpty()) {
            httpFactory.setDefaultRequestProperties(info.headers)
        }

        // Unknown types fall back to HLS.
        val mime = when (info.type.lowercase()) {
            "hls" -> MimeTypes.APPLICATION_M3U8
            "dash" -> MimeTypes.APPLICATION_MPD
            "mp4" -> MimeTypes.VIDEO_MP4
            else -> MimeTypes.APPLICATION_M3U8
        }

        val mediaItemBuilder = MediaItem.Builder()
            .setUri(Uri.parse(url))
            .setMimeType(mime)

        // CLEARKEY en MediaItem.
        val useClearKey = info.drmType.equals("clearkey", ignoreCase = true) &&
            !info.clearKeyKid.isNullOrBlank() && !info.clearKeyKey.isNullOrBlank()
        // ClearKey needs both kid and key; otherwise Widevine needs a license URL, and with
        // neither the item plays without DRM.
        if (useClearKey) {
            mediaItemBuilder.setDrmConfiguration(
                MediaItem.DrmConfiguration.Builder(C.CLEARKEY_UUID).build(),
            )
        } else if (info.drmType.equals("widevine", ignoreCase = true) &&
            !info.licenseUrl.isNullOrBlank()
        ) {
            mediaItemBuilder.setDrmConfiguration(
                MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                    .setLicenseUri(info.licenseUrl)
                    .build(),
            )
        }

        val mediaItem = mediaItemBuilder.build()

        val mediaSourceFactory = DefaultMediaSourceFactory(httpFactory)

        // The same two checks as above, so the session manager's UUID matches the media item's DRM
        // UUID.
        if (useClearKey) {
            // One key in base64url form; LocalMediaDrmCallback returns this JSON license for key
            // requests, so no license server is contacted.
            val jwk = JSONObject()
                .put("kty", "oct")
                .put("kid", toClearKeyId(info.clearKeyKid!!))
                .put("k", toClearKeyId(info.clearKeyKey!!))
            val lic = JSONObject()
                .put("keys", JSONArray().put(jwk))
                .put("type", "temporary")
                .toString()
            val manager = DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                .build(LocalMediaDrmCallback(lic.toByteArray(Charsets.UTF_8)))
            mediaSourceFactory.setDrmSessionManagerProvider { manager }
        } else if (info.drmType.equals("widevine", ignoreCase = true) &&
            !info.licenseUrl.isNullOrBlank()
        ) {
            val manager = DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                .build(HttpMediaDrmCallback(info.licenseUrl, httpFactory))
            mediaSourceFactory.setDrmSessionManagerProvider { manager }
        }

        val selector = DefaultTrackSelector(activity).apply {
            setParameters(
                buildUponParameters()
                    .setAllowVideoMixedMimeTypeAdaptiveness(true)
                    .setForceHighestSupportedBitrate(false),
            )
        }
        // Kept so setQuality can change overrides on this player.
        trackSelector = selector

        // 5 s minimum and 30 s maximum buffer, 2.5 s before first play and 5 s after a rebuffer,
        // with time thresholds put ahead of buffer size.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(5_000, 30_000, 2_500, 5_000)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        // Lets another decoder be tried when the preferred one fails to initialize.
        val renderersFactory = DefaultRenderersFactory(activity)
            .setEnableDecoderFallback(true)

        val exo = ExoPlayer.Builder(activity)
            .setRenderersFactory(renderersFactory)
            .setTrackSelector(selector)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()

        playerView.player = exo
        // The player is only shown once the page has given usable bounds and no UI covers it.
        if (lastW > 2 && !uiCovered) {
            playerView.visibility = View.VISIBLE
            playerView.bringToFront()
        }

        // playWhenReady is set before prepare, so playback starts as soon as the player is ready.
        exo.setMediaItem(mediaItem)
        exo.playWhenReady = true
        exo.prepare()
        // FIT centra dentro del recuadro.
        exo.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT

        exo.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_BUFFERING -> {
                        setLoading(true)
                        notifyJs("loading", "Cargando…")
                    }
                    // READY on a direct URL sets directReady, which ends proxy fallback for this
                    // player.
                    Player.STATE_READY -> {
                        if (!triedProxy) directReady = true
                        setLoading(false)
                        applySurfaceVisibility()
                        notifyJs("playing", "")
                        notifyQualities()
                        refreshNotification(true)
                    }
                    Player.STATE_ENDED -> {
                        setLoading(false)
                        notifyJs("ended", "")
                    }
                    else -> {}
                }
            }

            override fun onTracksChanged(tracks: Tracks) {
                notifyQualities()
            }

            // Falls back to the proxy once, only while the direct URL never reached READY and a
            // different proxy URL exists; info and url are the ones captured by this startPlayback
            // call, which releases this player and builds a new one. Otherwise the page gets a
            // generic error.
            override fun onPlayerError(error: PlaybackException) {
                if (!triedProxy && !directReady &&
                    !info.proxyUrl.isNullOrBlank() && info.proxyUrl != url
                ) {
                    triedProxy = true
                    setLoading(true)
                    startPlayback(useProxy = true)
                    return
                }
                setLoading(false)
                notifyJs("error", "No es posible reproducir este canal.")
            }
        })

        // Stored only after the listener is attached.
        player = exo
    }

    /**
     * Turns 32 hex digits, dashes or spaces allowed, into 16 bytes encoded as unpadded base64url,
     * 22 characters; any other input is returned unchanged.
     */
    private fun toClearKeyId(raw: String): String {
        val cleaned = raw.replace("-", "").replace(" ", "")
        if (cleaned.length != 32 || !cleaned.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) {
            return raw
        }
        val bytes = ByteArray(16)
        for (i in 0 until 16) {
            bytes[i] = cleaned.substring(i * 2, i * 2 + 2).toInt(16).toByte()
        }
        return Base64.encodeToString(bytes, Base64.NO_PADDING or Base64.URL_SAFE or Base64.NO_WRAP)
    }

    private fun notifyQualities() {
        val qualities = qualitiesJson()
        val cur = currentHeight()
        // JSONArray.toString yields one line, so only backslashes and single quotes need escaping
        // to fit the single-quoted literal.
        val safeQ = qualities.replace("\\", "\\\\").replace("'", "\\'")
        val js = "window.CodexNativePlayer&&window.CodexNativePlayer.onQualities&&" +
            "window.CodexNativePlayer.onQualities('${safeQ}',$cur);"
        // Posted to the UI thread, where WebView calls must run.
        activity.runOnUiThread {
            activity.binding.webView.evaluateJavascript(js, null)
        }
    }

    /**
     * Detaches the view first; dropping trackSelector makes setQuality do nothing until a new
     * player exists.
     */
    private fun releasePlayer() {
        playerView.player = null
        player?.release()
        player = null
        trackSelector = null
    }

    private fun notifyJs(state: String, message: String) {
        // Backslashes are escaped before quotes so the added escapes aren't doubled: it's becomes
        // it\'s. Newlines become spaces because they would break the literal.
        val safe = message.replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ")
        // Read when called, so the id is that of the latest play(), and 0 after stop().
        val ch = playingId
        // The guarded call does nothing on a page that lacks the handler.
        val js = "window.CodexNativePlayer && window.CodexNativePlayer.onState && " +
            "window.CodexNativePlayer.onState('${state}',$ch,'${safe}');"
        activity.runOnUiThread {
            activity.binding.webView.evaluateJavascript(js, null)
        }
    }
}
