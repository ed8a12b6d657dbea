/*
 * Drives a native overlay drawn over the WebView during playback. show() fills its text from a
 * JSON payload, styles the live badge, raises the overlay above the player and starts an auto-hide
 * timer. Buttons either act on the native player directly (resize mode, quality) or report to the
 * page through js(), and hide() always tells the page through onHidden. Every interaction goes
 * through bumpTimer, which keeps one pending hide task on the main-thread handler, so the overlay
 * stays up while the user keeps interacting. qualityOpen, fitIndex and hideRunnable are shared
 * across methods, and the quality panel is rebuilt from the player's track list each time it
 * opens.
 */
package com.raltarel.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.media3.ui.AspectRatioFrameLayout
import org.json.JSONArray
import org.json.JSONObject

/**
 * OSD nativo de reproducción: LIVE badge arriba-izquierda,
 * categoría + reloj arriba-derecha, ficha "ahora-reproduciendo" abajo,
 * botones (Guía, Historial, Calidad, Tamaño de imagen, Salir).
 *
 * Todo vive en un FrameLayout overlay encima de la WebView.
 */
class NativeOsd(private val activity: MainActivity) {

    /**
     * b is used only for osdTop and osdBottom; the other fields are direct aliases into the same
     * binding.
     */
    private val b = activity.binding.osdOverlay
    private val root: FrameLayout = activity.binding.osdOverlay.root
    private val dismiss: View = activity.binding.osdOverlay.osdDismiss
    private val liveBadge: TextView = activity.binding.osdOverlay.osdLiveBadge
    private val cat: TextView = activity.binding.osdOverlay.osdCat
    private val clock: TextView = activity.binding.osdOverlay.osdClock
    private val title: TextView = activity.binding.osdOverlay.osdTitle
    private val channel: TextView = activity.binding.osdOverlay.osdChannel
    private val meta: TextView = activity.binding.osdOverlay.osdMeta
    private val btnGuide: LinearLayout = activity.binding.osdOverlay.btnGuide
    private val btnHist: LinearLayout = activity.binding.osdOverlay.btnHist
    private val btnQuality: LinearLayout = activity.binding.osdOverlay.btnQuality
    private val btnQualityLabel: TextView = activity.binding.osdOverlay.btnQualityLabel
    private val btnFit: LinearLayout = activity.binding.osdOverlay.btnFit
    private val btnFitLabel: TextView = activity.binding.osdOverlay.btnFitLabel
    private val btnExit: LinearLayout = activity.binding.osdOverlay.btnExit
    private val qualityPanel: ScrollView = activity.binding.osdOverlay.qualityPanel
    private val qualityList: LinearLayout = activity.binding.osdOverlay.qualityList

    /**
     * The handler runs on the main looper, so the delayed hide touches views on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the single pending auto-hide task, so it can be cancelled before a new one is posted
     * or when the overlay hides.
     */
    private var hideRunnable: Runnable? = null
    /**
     * True while the quality panel is shown; dismiss taps and the timer check it to close the
     * panel first.
     */
    private var qualityOpen = false

    // (modo web, etiqueta, resize mode del reproductor)
    private val fitModes = listOf(
        Triple("contain", "Normal", AspectRatioFrameLayout.RESIZE_MODE_FIT),
        Triple("cover", "Llenar", AspectRatioFrameLayout.RESIZE_MODE_ZOOM),
        Triple("fill", "Estirar", AspectRatioFrameLayout.RESIZE_MODE_FILL)
    )
    /**
     * Index into fitModes: show() resets it from the payload and cycleFit advances it.
     */
    private var fitIndex = 0

    init {
        liveBadge.text = "EN VIVO"
        liveBadge.setTextColor(Color.WHITE)
        liveBadge.compoundDrawablePadding = dp(8)

        // A tap outside with the quality panel open only closes the panel and keeps the overlay
        // up; only a tap with the panel closed hides everything.
        dismiss.setOnClickListener {
            if (qualityOpen) {
                qualityPanel.visibility = View.GONE
                qualityOpen = false
                bumpTimer()
            } else {
                hide()
            }
        }

        // Hint visual al recibir foco con D-pad.
        listOf(btnGuide, btnHist, btnQuality, btnFit, btnExit).forEach { btn ->
            btn.isFocusable = true
            // A focused button gets full opacity and an 8% scale, an unfocused one drops to 0.75
            // alpha; gaining focus also restarts the timer, so D-pad movement keeps the overlay
            // alive.
            btn.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                v.alpha = if (hasFocus) 1.0f else 0.75f
                v.scaleX = if (hasFocus) 1.08f else 1.0f
                v.scaleY = if (hasFocus) 1.08f else 1.0f
                if (hasFocus) bumpTimer()
            }
        }
        // Foco circular horizontal entre los 5 botones; UP/DOWN apuntan
        // al propio botón para que el foco no salga del OSD.
        val allBtns = listOf(btnGuide, btnHist, btnQuality, btnFit, btnExit)
        // With 5 buttons, i=0 gets left (0+4)%5=4 (Exit) and right 1, while i=4 gets right
        // (4+1)%5=0 (Guide).
        allBtns.forEachIndexed { i, btn ->
            btn.nextFocusLeftId  = allBtns[(i + allBtns.size - 1) % allBtns.size].id
            btn.nextFocusRightId = allBtns[(i + 1) % allBtns.size].id
            btn.nextFocusUpId    = btn.id
            btn.nextFocusDownId  = btn.id
        }

        // Guide, history and exit hide first, which cancels the timer and refocuses the WebView,
        // then pass the action name to the page; the guard makes the call do nothing when the page
        // has no such object.
        btnGuide.setOnClickListener {
            hide()
            js("try{if(window.CodexNativeOsd)window.CodexNativeOsd.action('guide');}catch(e){}")
        }
        btnHist.setOnClickListener {
            hide()
            js("try{if(window.CodexNativeOsd)window.CodexNativeOsd.action('hist');}catch(e){}")
        }
        btnQuality.setOnClickListener { toggleQuality() }
        btnFit.setOnClickListener { cycleFit() }
        btnExit.setOnClickListener {
            hide()
            js("try{if(window.CodexNativeOsd)window.CodexNativeOsd.action('exit');}catch(e){}")
        }

        // Cualquier toque dentro del OSD reinicia el timer.
        b.osdTop.setOnClickListener { bumpTimer() }
        b.osdBottom.setOnClickListener { bumpTimer() }
        qualityPanel.setOnClickListener { bumpTimer() }
    }

    /**
     * Reflects only root visibility; the quality panel state is tracked separately.
     */
    val isVisible: Boolean get() = root.visibility == View.VISIBLE

    fun show(payloadJson: String?) {
        // A null or malformed payload becomes an empty JSONObject, so every field below takes its
        // default.
        val payload = try { JSONObject(payloadJson ?: "{}") } catch (_: Exception) { JSONObject() }
        cat.text = payload.optString("cat", "EN VIVO")
        clock.text = payload.optString("clock", "")
        title.text = payload.optString("title", "En vivo")
        channel.text = payload.optString("channel", "")
        meta.text = payload.optString("meta", "")
        val q = payload.optString("quality", "Auto")
        // A quality key that is present but blank still shows "Auto".
        btnQualityLabel.text = q.ifBlank { "Auto" }
        // fit mode inicial
        val fit = payload.optString("fitMode", "contain")
        // An unknown fitMode gives -1 from indexOfFirst, which is coerced to 0 (contain/Normal);
        // "cover" maps to index 1 and RESIZE_MODE_ZOOM.
        fitIndex = fitModes.indexOfFirst { it.first == fit }.coerceAtLeast(0)
        btnFitLabel.text = fitModes[fitIndex].second
        activity.nativePlayer?.setResizeMode(fitModes[fitIndex].third)
        // Each show starts with the quality panel closed, whatever state the last session left.
        qualityPanel.visibility = View.GONE
        qualityOpen = false
        styleLiveBadge()
        root.visibility = View.VISIBLE
        // Subimos la elevation del overlay para que quede por encima del reproductor.
        root.elevation = dp(64).toFloat()
        root.bringToFront()
        liveBadge.bringToFront()
        // Guide gets initial focus so the D-pad has a starting point inside the overlay.
        btnGuide.requestFocus()
        // Asegurar que splash quede ENCIMA del OSD si esta visible simultaneamente
        if (activity.binding.splash.visibility == View.VISIBLE) {
            activity.binding.splash.bringToFront()
        }
        // Starts the default 6.5 s hide timer.
        bumpTimer()
    }

    fun hide() {
        // Cancelling the pending task keeps a stale timer from calling hide again later.
        hideRunnable?.let { handler.removeCallbacks(it) }
        hideRunnable = null
        qualityPanel.visibility = View.GONE
        qualityOpen = false
        root.visibility = View.GONE
        // Focus goes back to the WebView so keys reach the page once the overlay is gone.
        activity.binding.webView.requestFocus()
        js("try{if(window.CodexNativeOsd)window.CodexNativeOsd.onHidden();}catch(e){}")
    }

    /**
     * The accent is read on every show; a missing or unparsable value falls back to the fixed
     * colour given to getOrDefault.
     */
    private fun styleLiveBadge() {
        // Tinte rojo Codex si no hay otro color; respeta theme_accent en prefs si existe.
        val accentHex = activity.getSharedPreferences("codex_native", Context.MODE_PRIVATE)
            .getString("theme_accent", "#b11226")
        val accent = runCatching { Color.parseColor(accentHex ?: "") }.getOrDefault(0xFFB11226.toInt())
        val bg = GradientDrawable().apply {
            cornerRadius = dp(18).toFloat()
            setColor(0xD9101720.toInt())
            setStroke(dp(1.2f), accent)
        }
        liveBadge.background = bg
        // The accent dot is a 7 dp oval set as the start drawable, spaced 8 dp from the text by
        // the padding set in init.
        liveBadge.setCompoundDrawablesRelative(
            GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(accent)
                setSize(dp(7), dp(7))
            }, null, null, null
        )
        // liveBadge por encima del resto del overlay
        liveBadge.elevation = dp(66).toFloat()
    }

    /**
     * The conversion truncates toward zero: at density 2.0, dp(1.2f) = 2 px; at 1.0 it gives 1 px.
     */
    private fun dp(v: Int) = (v * activity.resources.displayMetrics.density).toInt()
    private fun dp(v: Float) = (v * activity.resources.displayMetrics.density).toInt()

    /**
     * Lets other code change the quality label without opening the panel.
     */
    fun updateQualityLabel(label: String) {
        btnQualityLabel.text = label
    }

    private fun cycleFit() {
        // From index 2 (fill), the next index is (2+1)%3 = 0, which wraps back to contain; the
        // mode name is also sent to the page so both sides agree.
        fitIndex = (fitIndex + 1) % fitModes.size
        val (mode, label, resizeMode) = fitModes[fitIndex]
        btnFitLabel.text = label
        activity.nativePlayer?.setResizeMode(resizeMode)
        js("try{if(window.CodexNativeOsd)window.CodexNativeOsd.action('fit','$mode');}catch(e){}")
        bumpTimer()
    }

    private fun toggleQuality() {
        // A second press closes an open panel; otherwise the rows are rebuilt from scratch below.
        if (qualityOpen) {
            qualityPanel.visibility = View.GONE
            qualityOpen = false
            bumpTimer()
            return
        }
        // Construir lista
        val tracks = try {
            // A null player or malformed JSON yields an empty array, so only the Automatic row is
            // listed.
            JSONArray(activity.nativePlayer?.qualitiesJson() ?: "[]")
        } catch (_: Exception) { JSONArray() }
        qualityList.removeAllViews()
        // Only the auto row is passed active=true, which makes its click send "auto" instead of
        // its id.
        addQualityRow("auto", "Automática", "Según conexión", active = true)
        // Deduplicar por altura, quedarse con el de bitrate más alto
        val hToBest = mutableMapOf<Int, JSONObject>()
        for (i in 0 until tracks.length()) {
            val t = tracks.optJSONObject(i) ?: continue
            // Tracks without a positive height are skipped, so they never get a row.
            val h = t.optInt("h", 0); if (h <= 0) continue
            val br = t.optInt("br", 0)
            val prev = hToBest[h]
            // Two 720 tracks at 2500000 and 4000000 keep the 4000000 one; with equal bitrates the
            // first one seen stays.
            if (prev == null || br > prev.optInt("br", 0)) hToBest[h] = t
        }
        hToBest.keys.sortedDescending().forEach { h ->
            val t = hToBest[h]!!
            val br = t.optInt("br", 0)
            // A br of 4000000 becomes "4.0 Mb/s"; a zero bitrate leaves the subtitle empty, so the
            // row shows one line.
            val brLabel = if (br > 0) "%.1f Mb/s".format(br / 1_000_000.0) else ""
            // Heights of 2000 or more are labelled 4K (2160 gives "4K"), others as e.g. "1080p".
            val q = if (h >= 2000) "4K" else "${h}p"
            addQualityRow(t.optString("id"), q, brLabel, active = false)
        }
        qualityPanel.visibility = View.VISIBLE
        qualityOpen = true
        // Foco circular vertical entre filas; LEFT/RIGHT vuelven al boton de calidad.
        val rowCount = qualityList.childCount
        for (i in 0 until rowCount) {
            val row = qualityList.getChildAt(i)
            row.nextFocusUpId = qualityList.getChildAt((i - 1 + qualityList.childCount) % qualityList.childCount).id
            row.nextFocusDownId = qualityList.getChildAt((i + 1) % qualityList.childCount).id
            row.nextFocusLeftId = btnQuality.id
            row.nextFocusRightId = btnQuality.id
        }
        // Focus starts on the first row, which is always the Automatic row.
        qualityList.getChildAt(0)?.requestFocus()
        bumpTimer(12000L) // dar mas tiempo al panel abierto
    }

    private fun addQualityRow(id: String, label: String, sub: String, active: Boolean) {
        val tv = TextView(activity).apply {
            // Generated ids let the nextFocus links set in toggleQuality point at these rows.
            this.id = View.generateViewId()
            isFocusable = true
            isFocusableInTouchMode = true
            // Onkey handler para D-pad center/Enter/Enter numerico activar click
            setOnKeyListener { v, _, event ->
                if (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                    event.keyCode == KeyEvent.KEYCODE_ENTER ||
                    event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    // Confirm keys are consumed on both down and up, but only the first down
                    // clicks, so holding the key does not select again and again.
                    if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                        v.performClick()
                    }
                    return@setOnKeyListener true
                }
                false
            }
            // Hint visual al recibir foco
            onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    // The accent is read again on each focus gain, with the same fallback as the
                    // live badge.
                    val ac = activity.getSharedPreferences("codex_native", Context.MODE_PRIVATE)
                        .getString("theme_accent", "#b11226")
                    val a = runCatching { Color.parseColor(ac ?: "") }.getOrDefault(0xFFB11226.toInt())
                    background = GradientDrawable().apply {
                        cornerRadius = 12f * activity.resources.displayMetrics.density
                        // Keeps the accent's RGB but sets the alpha byte to 0x55 for a see-through
                        // fill; the stroke is never thinner than 1 px.
                        setColor(0x55000000 or (a and 0xFFFFFF))
                        setStroke((2f * activity.resources.displayMetrics.density).toInt().coerceAtLeast(1), a)
                    }
                    bumpTimer(12000L) // panel mas tiempo mientras navegas
                } else {
                    background = null
                }
            }
            text = if (sub.isBlank()) label else "$label\n$sub"
            setTextColor(Color.WHITE)
            textSize = 15f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            // These padding values are raw pixels, not converted through dp().
            setPadding(20, 22, 20, 22)
            setOnClickListener {
                // A click applies the quality, shows the row's label on the button, closes the
                // panel and reports the id to the page with single quotes removed, because the id
                // is placed inside a quoted JS argument.
                activity.nativePlayer?.setQuality(if (active) "auto" else id)
                btnQualityLabel.text = label
                qualityPanel.visibility = View.GONE
                qualityOpen = false
                js("try{if(window.CodexNativeOsd)window.CodexNativeOsd.action('quality','${id.replace("'","") }');}catch(e){}")
                bumpTimer()
            }
        }
        qualityList.addView(tv, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))
    }

    /**
     * Replaces any pending hide with a new one, so at most one is queued; the default is 6.5 s and
     * the quality panel uses 12 s.
     */
    private fun bumpTimer(ms: Long = 6500L) {
        hideRunnable?.let { handler.removeCallbacks(it) }
        hideRunnable = Runnable {
            // When the timer fires, the panel and the overlay close together.
            if (qualityOpen) { qualityPanel.visibility = View.GONE; qualityOpen = false }
            hide()
        }
        handler.postDelayed(hideRunnable!!, ms)
    }

    /**
     * Vuelve a subir el OSD por encima del reproductor si esta visible.
     */
    fun ensureAbovePlayer() {
        // Does nothing while hidden; it repeats show()'s raising steps without changing the
        // content or the timer.
        if (root.visibility == View.VISIBLE) {
            root.elevation = dp(64).toFloat()
            root.bringToFront()
            liveBadge.bringToFront()
        }
    }

    private fun js(code: String) {
        // The result callback is null, so anything the page returns is ignored; every caller here
        // runs on the main thread.
        activity.binding.webView.evaluateJavascript(code, null)
    }
}
