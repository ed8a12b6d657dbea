/*
 * Draws an animated ring around an optional logo: a faint full circle, a brighter 112 degree arc
 * that turns once every 1650 ms, a white dot at the arc's leading end, and the logo centred and
 * fading in. onDraw computes every position from the time since construction and asks for a new
 * frame about every 16 ms while the view is shown, so no animator is needed. setAccentColor only
 * changes the color used by the next frame.
 */
package com.raltarel.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.view.View
import kotlin.math.cos
import kotlin.math.sin

/**
 * Logo Codex Digital animado: aro de progreso que gira alrededor del logo,
 * con una chispa en el extremo del arco, en el color acento indicado.
 */
class SphereLogoView(
    context: Context,
    drawable: Drawable?,
    initialAccent: Int,
) : View(context) {

    /**
     * A mutated copy lets onDraw set alpha and bounds without affecting the drawable passed in;
     * when there is no constant state, the original is used.
     */
    private val mark: Drawable? = drawable?.constantState?.newDrawable(resources)?.mutate() ?: drawable
    private val ringTrack = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val ringProgress = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }
    private val glint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bounds = Rect()
    private val startedAt = SystemClock.uptimeMillis()
    /**
     * Read once per frame into a local, so every part of one frame uses the same color.
     */
    @Volatile private var accent = initialAccent

    init {
        contentDescription = "Codex Digital"
        isFocusable = false
    }

    fun setAccentColor(color: Int) {
        if (accent == color) return
        accent = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Every size is scaled from the shorter side, so the ring stays circular in a non-square
        // view.
        val size = minOf(width, height).toFloat()
        if (size <= 0f) return
        val cx = width / 2f
        val cy = height / 2f
        val color = accent
        val elapsed = (SystemClock.uptimeMillis() - startedAt).coerceAtLeast(0L)
        // The fraction of the current turn, from 0 up to just under 1; an elapsed time of 825 ms
        // gives 0.5.
        val sweep = (elapsed % 1650L) / 1650f
        val radius = size * 0.405f
        // For example, a size of 200 gives a radius of 81 and a stroke of 3.6; below about 111 px
        // the 2 px floor applies.
        val stroke = maxOf(2f, size * 0.018f)
        val oval = RectF(cx - radius, cy - radius, cx + radius, cy + radius)

        // The same hue as the accent at alpha 46 of 255, so the track stays faint.
        ringTrack.color = Color.argb(46, Color.red(color), Color.green(color), Color.blue(color))
        ringTrack.strokeWidth = stroke
        canvas.drawArc(oval, 0f, 360f, false, ringTrack)

        ringProgress.color = color
        ringProgress.strokeWidth = stroke
        // Angles run clockwise from 3 o'clock, so -90 starts the arc at the top; a sweep of 0.5
        // puts the start at the bottom (90).
        val start = -90f + sweep * 360f
        canvas.drawArc(oval, start, 112f, false, ringProgress)

        // Chispa en el extremo del arco.
        val glintAngle = Math.toRadians((start + 112f).toDouble())
        // The dot sits at start plus 112 degrees, the arc's end, on the same radius.
        val gx = cx + cos(glintAngle).toFloat() * radius
        val gy = cy + sin(glintAngle).toFloat() * radius
        glint.color = Color.WHITE
        canvas.drawCircle(gx, gy, maxOf(2.4f, stroke * 0.62f), glint)

        mark?.let { logoDrawable ->
            val mw = logoDrawable.intrinsicWidth.takeIf { it > 0 } ?: 1
            // A non-positive intrinsic size, as color drawables report, becomes 1 so the scale
            // division never divides by zero.
            val mh = logoDrawable.intrinsicHeight.takeIf { it > 0 } ?: 1
            val desired = size * 0.43f
            // Fits the logo inside a square 43% of the view's size while keeping its aspect ratio.
            val scale = minOf(desired / mw, desired / mh)
            val dw = (mw * scale / 2f)
            val dh = (mh * scale / 2f)
            bounds.set((cx - dw).toInt(), (cy - dh).toInt(), (cx + dw).toInt(), (cy + dh).toInt())
            logoDrawable.bounds = bounds
            // Fades from 192 to 255 over the first 420 ms; at 210 ms the alpha is 223, and after
            // that it stays at 255.
            logoDrawable.alpha = (192 + 63 * minOf(1f, elapsed / 420f)).toInt()
            logoDrawable.draw(canvas)
        }

        // Schedules the next frame in about 16 ms; once the view is not shown, the loop stops
        // until something invalidates it again.
        if (isShown) postInvalidateDelayed(16L)
    }
}
