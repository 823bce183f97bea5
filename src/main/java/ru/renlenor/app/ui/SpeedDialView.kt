/*
 * Draws a square speed gauge: a background from Metal.drawWell, a glowing coloured ring, the speed
 * number with a soft orange shadow, a unit caption, and finally Metal.drawBezel on top. update()
 * stores the value and, when the colour changes, animates the ring colour over 300 ms, redrawing
 * on each frame. All sizes are scaled from the view's radius, so the layout grows with the view.
 */
package ru.renlenor.app.ui

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

/** Циферблат скорости: металл, неоновое кольцо, цифра с оранжевым свечением. */
class SpeedDialView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    private var speed = 0
    private var ringColor = Palette.cyan
    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Metal.digits; textAlign = Paint.Align.CENTER
        fontFeatureSettings = "tnum"
    }
    private var anim: ValueAnimator? = null

    init {
        // Below API 28 the blur mask and text shadow need software rendering to show.
        if (Build.VERSION.SDK_INT < 28) setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    fun update(kmh: Int, color: Int) {
        speed = kmh
        // Passing the same colour starts no animation, so a running fade finishes undisturbed.
        if (color != ringColor) {
            anim?.cancel()
            // The fade starts from the current ringColor, so a change mid-fade continues from the
            // partly blended colour.
            anim = ValueAnimator.ofObject(ArgbEvaluator(), ringColor, color).apply {
                duration = 300
                addUpdateListener { ringColor = it.animatedValue as Int; invalidate() }
                start()
            }
        }
        invalidate()
    }

    override fun onMeasure(w: Int, h: Int) {
        // Takes the smaller measured size and ignores the spec modes, keeping the view square.
        val s = min(MeasureSpec.getSize(w), MeasureSpec.getSize(h))
        setMeasuredDimension(s, s)
    }

    override fun onDraw(c: Canvas) {
        val size = min(width, height).toFloat()
        val cx = width / 2f; val cy = height / 2f
        // A 200 px view gives r = 96 and inner = 83.52.
        val r = size / 2f * 0.96f
        val inner = r - r * 0.13f
        Metal.drawWell(c, cx, cy, inner, ringPaint)

        // Reset clears whatever state earlier uses of the shared paint left behind.
        ringPaint.reset(); ringPaint.isAntiAlias = true; ringPaint.style = Paint.Style.STROKE
        ringPaint.strokeWidth = inner * 0.07f
        ringPaint.color = ringColor
        ringPaint.maskFilter = BlurMaskFilter(inner * 0.12f, BlurMaskFilter.Blur.NORMAL)
        // A blurred, semi-transparent stroke forms the halo; the sharp opaque stroke on the same
        // circle is drawn over it.
        ringPaint.alpha = 150
        c.drawCircle(cx, cy, inner * 0.86f, ringPaint)
        ringPaint.maskFilter = null; ringPaint.alpha = 255
        c.drawCircle(cx, cy, inner * 0.86f, ringPaint)

        textPaint.color = Palette.orange
        textPaint.textSize = inner * 0.82f
        val t = speed.toString()
        val fm = textPaint.fontMetrics
        // Ascent is negative, so subtracting half of ascent plus descent centres the glyphs on cy,
        // then they are lifted by 6% of inner.
        val ty = cy - (fm.ascent + fm.descent) / 2f - inner * 0.06f
        textPaint.setShadowLayer(inner * 0.15f, 0f, 0f, Color.argb(160, 255, 110, 20))
        c.drawText(t, cx, ty, textPaint)
        textPaint.clearShadowLayer()

        textPaint.color = Palette.text2
        textPaint.textSize = inner * 0.17f
        c.drawText("км/ч", cx, cy + inner * 0.62f, textPaint)

        Metal.drawBezel(c, cx, cy, inner, r, ringPaint)
    }
}
