/*
 * Paints a dark textured background by rendering a half-size bitmap whenever the bounds change,
 * then stretching that bitmap over the bounds with filtering in draw. The bitmap holds a vertical
 * gradient, random horizontal light and dark streaks, and a radial edge darkening. The bitmap is
 * the only state that onBoundsChange and draw share, so nothing is drawn until bounds of positive
 * size are set. Alpha and the color filter act on the one paint used for the stretch.
 */
package ru.renlenor.app.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable
import kotlin.math.max
import kotlin.random.Random
import kotlin.ranges.coerceAtLeast

/** Textured drawable: dark brushed metal, rendered at half resolution and scaled up. */
class BrushedMetalDrawable : Drawable() {
    private val paint = Paint()
    private var bmp: Bitmap? = null

    override fun onBoundsChange(b: Rect) {
        super.onBoundsChange(b)
        // Zero or negative bounds return early and keep any previous bitmap.
        if (b.width() <= 0 || b.height() <= 0) return
        // Each side is halved, so 1080x1920 bounds give a 540x960 bitmap, and a 1-pixel side gives
        // 0, which is raised to 1.
        val w = (b.width() / 2).coerceAtLeast(1)
        val h = (b.height() / 2).coerceAtLeast(1)
        val bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bm)
        val bg = Paint()
        bg.shader = LinearGradient(0f, 0f, 0f, h.toFloat(),
            intArrayOf(Palette.bg, Palette.bgDark), null, Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), bg)
        bg.shader = null
        // brushed fibers
        val rnd = Random(7)
        val p = Paint().apply { strokeWidth = 1f }
        var y = 0
        // The generator has a fixed seed, so the same bitmap size always produces the same streak
        // pattern.
        while (y < h) {
            p.color = Color.argb(rnd.nextInt(6, 22), 255, 255, 255)
            // Each light streak starts in the first 30% of the width and ends in the last 30%. For
            // w=540, x0 falls in [0,162) and x1 in (378,540].
            val x0 = rnd.nextFloat() * w * 0.3f
            val x1 = w - rnd.nextFloat() * w * 0.3f
            c.drawLine(x0, y.toFloat(), x1, y.toFloat(), p)
            // About one row in four also gets a full-width dark line half a pixel lower.
            if (rnd.nextInt(4) == 0) {
                p.color = Color.argb(rnd.nextInt(10, 30), 0, 0, 0)
                c.drawLine(0f, y + 0.5f, w.toFloat(), y + 0.5f, p)
            }
            y += 1 + rnd.nextInt(2)
        }
        // vignette darkening the edges
        val vg = Paint()
        // The vignette is centred horizontally, a little above the middle, with a radius of 0.8 of
        // the longer side. It stays transparent out to half that radius.
        vg.shader = RadialGradient(w / 2f, h * 0.45f, max(w, h) * 0.8f,
            intArrayOf(Color.TRANSPARENT, Color.argb(120, 0, 0, 0)),
            floatArrayOf(0.5f, 1f), Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), vg)
        // The old bitmap is recycled only after the new one is fully painted.
        bmp?.recycle()
        bmp = bm
        paint.isFilterBitmap = true
    }

    override fun draw(canvas: Canvas) {
        val b = bmp ?: return
        // A null source rect scales the whole half-size bitmap to the bounds, and filtering
        // smooths the 2x upscale.
        canvas.drawBitmap(b, null, bounds, paint)
    }

    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(cf: ColorFilter?) { paint.colorFilter = cf }
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.OPAQUE
}
