/*
 * Stateless helpers that paint circular metal-look layers onto a caller's canvas with a paint the
 * caller supplies. Each drawing function resets that paint at its start and again at its end. This
 * lets one Paint be shared across calls and come back without a shader, mask filter or leftover
 * color. Centres and radii are in canvas pixels. Every layer uses partial alpha or blur, so it
 * blends over whatever is already on the canvas, and call order decides which layer shows on top.
 * The two typefaces are created lazily on first access and then shared.
 */
package ru.renlenor.app.ui

import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.Typeface

/** Renderer helpers: 3D brushed-metal bezel/well/indicator layers. */
object Metal {
    /**
     * Both typefaces are built from the same family and style.
     */
    val digits: Typeface by lazy { Typeface.create("sans-serif-medium", Typeface.NORMAL) }
    val caps: Typeface by lazy { Typeface.create("sans-serif-medium", Typeface.NORMAL) }

    /** Steel bezel ring between r0..r1, highlight lip on top, shadow lip at the bottom. */
    fun drawBezel(c: Canvas, cx: Float, cy: Float, r0: Float, r1: Float, paint: Paint) {
        // All the lip widths, offsets and blur radii scale with this thickness. For r0=100 and
        // r1=120, th=20, and a stroke of 20 centred at radius 110 fills exactly 100..120.
        val th = r1 - r0
        paint.reset()
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = th
        // Sweep stops run clockwise from the 3 o'clock position. The first and last colors match,
        // so there is no visible seam where 1 wraps back to 0.
        paint.shader = SweepGradient(cx, cy, intArrayOf(
            Palette.steelMid, Palette.steelLight, Palette.steelDark, Palette.steelMid,
            Palette.steelDeep, Palette.steelDark, Palette.steelLight, Palette.steelMid
        ), floatArrayOf(0f, 0.12f, 0.3f, 0.45f, 0.62f, 0.78f, 0.9f, 1f))
        c.drawCircle(cx, cy, (r0 + r1) / 2f, paint)
        paint.shader = null
        // outer blurred shadow
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = th * 0.18f
        paint.shader = null
        paint.color = Color.argb(150, 0, 0, 0)
        // For th=20, this gives a 7px blur on a 3.6px stroke at radius 121, just outside the ring.
        paint.maskFilter = BlurMaskFilter(th * 0.35f, BlurMaskFilter.Blur.NORMAL)
        c.drawCircle(cx, cy, r1 + th * 0.05f, paint)
        paint.maskFilter = null
        // chamfer lips
        paint.strokeWidth = th * 0.09f
        paint.color = Color.argb(200, 255, 255, 255)
        // On Android, angles grow clockwise from 3 o'clock, so 200° to 340° is the top arc. It is
        // inset by 5% of the thickness from the outer edge.
        c.drawArc(RectF(cx - r1 + th * 0.05f, cy - r1 + th * 0.05f,
            cx + r1 - th * 0.05f, cy + r1 - th * 0.05f), 200f, 140f, false, paint)
        paint.color = Color.argb(160, 0, 0, 0)
        // The span 20° to 160° covers the bottom arc, drawn just outside the inner edge.
        c.drawArc(RectF(cx - r0 - th * 0.06f, cy - r0 - th * 0.06f,
            cx + r0 + th * 0.06f, cy + r0 + th * 0.06f), 20f, 140f, false, paint)
        paint.reset()
    }

    /** Recessed bowl inside bezel. */
    fun drawWell(c: Canvas, cx: Float, cy: Float, r: Float, paint: Paint) {
        paint.reset()
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        // The gradient is centred 0.2r above the disc and has radius 1.2r. Its last stop therefore
        // lands exactly on the disc's bottom edge, while the top edge sits at about 0.67 of the
        // gradient.
        paint.shader = RadialGradient(cx, cy - r * 0.2f, r * 1.2f,
            intArrayOf(Color.parseColor("#17191E"), Color.parseColor("#0B0C0F"), Color.parseColor("#050608")),
            floatArrayOf(0f, 0.75f, 1f), Shader.TileMode.CLAMP)
        c.drawCircle(cx, cy, r, paint)
        paint.shader = null
        // inner shadow rim
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = r * 0.1f
        paint.color = Color.argb(170, 0, 0, 0)
        paint.maskFilter = BlurMaskFilter(r * 0.08f, BlurMaskFilter.Blur.NORMAL)
        c.save()
        // Clipping to the disc leaves only the inward half of the blurred stroke at 1.02r visible,
        // which forms an inner shadow. save/restore keeps the clip from leaking to later drawing.
        val clip = Path().apply { addCircle(cx, cy, r, Path.Direction.CW) }
        c.clipPath(clip)
        c.drawCircle(cx, cy, r + r * 0.02f, paint)
        c.restore()
        paint.reset()
    }

    /** Halo glow dot. */
    fun drawGlowDot(c: Canvas, x: Float, y: Float, r: Float, color: Int, glowColor: Int, paint: Paint) {
        paint.reset()
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        paint.color = glowColor
        // Alpha is set after the color because setting a color also replaces the paint's alpha.
        paint.alpha = 140
        paint.maskFilter = BlurMaskFilter(r * 1.6f, BlurMaskFilter.Blur.NORMAL)
        c.drawCircle(x, y, r * 1.5f, paint)
        paint.maskFilter = null
        paint.color = color
        paint.alpha = 255
        c.drawCircle(x, y, r, paint)
        // specular
        paint.color = Color.argb(200, 255, 235, 210)
        // The highlight is offset up and left by a quarter radius and is 35% of the dot's size.
        c.drawCircle(x - r * 0.25f, y - r * 0.25f, r * 0.35f, paint)
        paint.reset()
    }
}
