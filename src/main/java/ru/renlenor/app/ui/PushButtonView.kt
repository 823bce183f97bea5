/*
 * Draws a square, clickable view showing a round metal button, and the active flag switches its
 * rim glow, label text, size and color. Touch handling only tracks the pressed state: while
 * pressed, the rim and face shrink by 3% and the face highlight darkens. Each touch event is still
 * passed to View's own handling, which decides clicks. Setting active triggers a redraw. Each draw
 * also copies the shown label into contentDescription.
 */
package ru.renlenor.app.ui

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/** Big metallic push button (Старт / Стоп). */
class PushButtonView @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet? = null
) : View(ctx, attrs) {
    /**
     * The setter invalidates so the rim and label change on the next frame.
     */
    var active: Boolean = false
        set(v) { field = v; invalidate() }
    private var pressed = false

    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Metal.caps
        textAlign = Paint.Align.CENTER
        letterSpacing = 0.18f
    }

    init {
        isClickable = true
        isFocusable = true
        contentDescription = "Старт"
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            setLayerType(LAYER_TYPE_SOFTWARE, null)   // software layer for the blur mask filters
        }
    }

    override fun onMeasure(w: Int, h: Int) {
        // The view takes the smaller offered size and ignores the measure mode, so a 400x300 offer
        // measures as 300x300.
        val s = minOf(MeasureSpec.getSize(w), MeasureSpec.getSize(h))
        setMeasuredDimension(s, s)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { pressed = true; invalidate() }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { pressed = false; invalidate() }
        }
        // Returning the base result keeps click detection and listeners working.
        return super.onTouchEvent(e)
    }

    override fun onDraw(c: Canvas) {
        // Sizes come from the smaller actual side, so the button stays round even if laid out
        // non-square. For s=300, r is 141, which leaves a margin for the shadow.
        val s = minOf(width, height).toFloat()
        val cx = width / 2f; val cy = height / 2f
        val r = s / 2f * 0.94f
        val press = if (pressed) 0.97f else 1f

        // outer shadow
        p.reset(); p.isAntiAlias = true; p.style = Paint.Style.FILL
        p.color = Color.argb(180, 0, 0, 0)
        p.maskFilter = BlurMaskFilter(r * 0.18f, BlurMaskFilter.Blur.NORMAL)
        // The shadow is shifted down by 8% of r.
        c.drawCircle(cx, cy + r * 0.08f, r * 0.98f, p)
        p.maskFilter = null

        // outer bezel ring
        p.shader = RadialGradient(cx, cy, r, intArrayOf(
            Color.parseColor("#2A2E35"), Color.parseColor("#0F1114")
        ), floatArrayOf(0.8f, 1f), Shader.TileMode.CLAMP)
        // The ring color is flat out to 80% of the radius, then grades to the edge color.
        c.drawCircle(cx, cy, r, p); p.shader = null

        // recessed inner well, brighter rim (orange glow when active)
        val rr = r * 0.8f * press
        val rimColor = if (active) Palette.orangeGlow else Palette.orange
        p.style = Paint.Style.STROKE; p.strokeWidth = r * 0.055f
        p.color = rimColor
        // The rim is drawn twice: first as a blurred halo, then as a sharp stroke at full alpha on
        // the same circle.
        p.maskFilter = BlurMaskFilter(r * 0.12f, BlurMaskFilter.Blur.NORMAL)
        // Alpha is set after the color because setting a color resets alpha.
        p.alpha = if (active) 220 else 150
        c.drawCircle(cx, cy, rr, p)
        p.maskFilter = null; p.alpha = 255
        c.drawCircle(cx, cy, rr, p)

        // metallic button face: brushed steel disc
        val faceR = r * 0.68f * press
        p.style = Paint.Style.FILL
        // The highlight centre is offset up and left, and the gradient radius of 1.5x the face
        // keeps the edge from reaching the darkest stop.
        p.shader = RadialGradient(cx - faceR * 0.3f, cy - faceR * 0.35f, faceR * 1.5f,
            intArrayOf(
                Color.parseColor(if (pressed) "#7A7F87" else "#9AA0A8"),
                Color.parseColor("#4B5058"), Color.parseColor("#22252B")
            ), floatArrayOf(0f, 0.6f, 1f), Shader.TileMode.CLAMP)
        c.drawCircle(cx, cy, faceR, p); p.shader = null
        // brushed streaks
        p.style = Paint.Style.STROKE; p.strokeWidth = 1f
        var i = 0
        // Concentric rings run from 15% to just under 97% of the face radius in steps of 3.5%,
        // which makes 24 rings. Each ring alternates faint light and faint dark.
        var x = faceR * 0.15f
        while (x < faceR * 0.97f) {
            p.color = if (i % 2 == 0) Color.argb(26, 255, 255, 255) else Color.argb(14, 0, 0, 0)
            c.drawCircle(cx, cy, x, p)
            x += faceR * 0.035f; i++
        }
        // specular rim
        p.strokeWidth = faceR * 0.03f
        p.color = Color.argb(120, 255, 255, 255)
        // The top arc gets a light lip and the bottom arc a dark one, since angles grow clockwise
        // from 3 o'clock.
        c.drawArc(RectF(cx - faceR, cy - faceR, cx + faceR, cy + faceR), 200f, 140f, false, p)
        p.color = Color.argb(160, 0, 0, 0)
        c.drawArc(RectF(cx - faceR, cy - faceR, cx + faceR, cy + faceR), 20f, 140f, false, p)

        // label
        val label = if (active) "СТОП" else "СТАРТ"
        // The active label is drawn larger than the inactive one.
        tp.textSize = faceR * if (active) 0.40f else 0.34f
        tp.color = if (active) Palette.red else Palette.orange
        tp.setShadowLayer(faceR * 0.12f, 0f, 0f,
            if (active) Color.argb(180, 240, 72, 60) else Color.argb(180, 255, 110, 20))
        val fm = tp.fontMetrics
        // Ascent is negative and descent positive, so subtracting their half-sum moves the
        // baseline down to centre the glyphs on cy.
        c.drawText(label, cx, cy - (fm.ascent + fm.descent) / 2f, tp)
        tp.clearShadowLayer()
        // The accessibility label only updates when a draw happens.
        contentDescription = label
    }
}
