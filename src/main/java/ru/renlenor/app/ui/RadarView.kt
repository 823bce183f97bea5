package ru.renlenor.app.ui

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.os.Build
import android.util.AttributeSet
import android.view.View
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

import ru.renlenor.app.data.Target

/**
 * Square radar that draws targets by relative bearing and a compressed distance scale. The arrow,
 * rings and labels all scale with the well radius R.
 */
class RadarView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    companion object {
        // Кусочно-линейное отображение дистанции (м) в долю тактического радиуса:
        // 0→100 м даёт до 0.20, до 300 м — 0.44, до 500 м — 0.67, до 1000 м — 0.90,
        // дальше — медленный линейный рост.
        const val ORIGIN_SHIFT = 0.52f  // смещение центра радара вниз от центра колодца, в долях радиуса колодца
        val RINGS = listOf(100.0, 300.0, 500.0, 1000.0)
        /**
         * Matched to RINGS by index, so both lists must keep the same length and rise in step.
         */
        private val RING_POS = floatArrayOf(0.20f, 0.44f, 0.67f, 0.90f)

        /**
         * Example: 200 m → 0.20 + 0.24·(100/200) = 0.32. Zero or negative distance maps to the
         * centre.
         */
        fun radial(m: Double): Float {
            if (m <= 0) return 0f
            var prevM = 0.0
            var prevP = 0f
            for (i in RINGS.indices) {
                val R = RINGS[i]; val p = RING_POS[i]
                if (m <= R) {
                    return (prevP + (p - prevP) * ((m - prevM) / (R - prevM))).toFloat()
                }
                prevM = R; prevP = p
            }
            // Past 1000 m the value grows by 0.1 per further 1000 m, so 2000 m gives 1.00.
            return prevP + (0.1f * ((m - prevM) / prevM)).toFloat()
        }
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Metal.caps
        textAlign = Paint.Align.CENTER
    }
    private val arrow = Path()

    var targets: List<Target> = emptyList(); private set
    var aheadId: Long? = null; private set
    var hasFix = false; private set
    /**
     * Setting it always redraws, so the no-satellites overlay appears or clears at once.
     */
    var idle = true; set(v) { field = v; invalidate() }   // при idle предупреждение об отсутствии спутников не показывается
    var alarm = false
        set(v) { if (field != v) { field = v; alarmStart = System.currentTimeMillis(); invalidate() } }
    private var alarmStart = 0L

    init {
        // BlurMaskFilter, used for the arrow halo, is not drawn with hardware acceleration below
        // API 28.
        if (Build.VERSION.SDK_INT < 28) setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }

    fun update(t: List<Target>, ahead: Target?, fix: Boolean, alarm: Boolean = false) {
        targets = t
        aheadId = ahead?.cam?.id
        hasFix = fix
        this.alarm = alarm
        invalidate()
    }

    override fun onMeasure(w: Int, h: Int) {
        // Takes the smaller offered side, so the view is always square.
        val s = minOf(MeasureSpec.getSize(w), MeasureSpec.getSize(h))
        setMeasuredDimension(s, s)
    }

    override fun onDraw(c: Canvas) {
        val s = minOf(width, height).toFloat()
        val cx = width / 2f
        val cy = height / 2f
        val outerR = s / 2f * 0.98f
        val R = outerR - outerR * 0.085f      // рабочий радиус колодца (внутри бортика)

        Metal.drawWell(c, cx, cy, R, paint)

        // Тревога: пульсирующий красный ореол внутри колодца, период 1 с
        if (alarm) {
            // Example: 250 ms after the alarm starts gives k = π/2 and a = 75. At 500 ms a peaks
            // at 150.
            val t = (System.currentTimeMillis() - alarmStart) % 1000
            val k = (t / 1000f * 2f * PI.toFloat())
            val a = (150 * (0.5f - cos(k) * 0.5f)).toInt()  // пульс от 0 до максимума и обратно раз в секунду
            paint.reset(); paint.isAntiAlias = true; paint.style = Paint.Style.FILL
            paint.shader = RadialGradient(cx, cy, R,
                intArrayOf(Color.argb(a, 0xF0, 0x48, 0x3C), Color.argb((a * 0.55f).toInt(), 0xF0, 0x48, 0x3C), Color.argb((a * 0.9f).toInt(), 0xF0, 0x48, 0x3C)),
                floatArrayOf(0f, 0.75f, 1f), Shader.TileMode.CLAMP)
            c.drawCircle(cx, cy, R, paint)
            paint.shader = null
            // Asks for the next frame only while the alarm is on, so the pulse stops when it ends.
            postInvalidateOnAnimation()
        }

        val ringCy = cy + R * ORIGIN_SHIFT        // центр радара: ниже центра колодца
        // Fraction 1.0 (2 km) lands exactly on the well's top edge, since cy + 0.52R − 1.52R = cy
        // − R.
        val tacR  = R * 1.52f               // тактический радиус: доля 1.0 в radial()
        // всё содержимое радара обрезается по кругу колодца
        val well = Path().apply { addCircle(cx, cy, R, Path.Direction.CW) }
        c.save(); c.clipPath(well)
        paint.reset(); paint.isAntiAlias = true

        // кольца дистанций 100/300/500/1000 м вокруг центра радара (масштаб — radial())
        paint.style = Paint.Style.STROKE; paint.strokeWidth = R * 0.004f + 1f   // тонкая, равная для всех
        paint.color = Color.argb(80, 0x78, 0x8C, 0xA0)
        for (m in RINGS) c.drawCircle(cx, ringCy, radial(m) * tacR, paint)

        // два луча сектора вперёд (±10°)
        paint.strokeWidth = R * 0.005f + 1f
        paint.color = Color.argb(105, 0xFF, 0x8C, 0x3C)
        val burstHalfDeg = 10.0
        // Rays run past the well on purpose and are cut by the clip.
        val burstLen = tacR * 1.05f
        val bx = (burstLen * sin(Math.toRadians(burstHalfDeg))).toFloat()
        val by = (burstLen * cos(Math.toRadians(burstHalfDeg))).toFloat()
        c.drawLine(cx, ringCy, cx - bx, ringCy - by, paint)
        c.drawLine(cx, ringCy, cx + bx, ringCy - by, paint)

        // подписи колец над верхней кромкой каждого кольца, если помещаются в колодец
        textPaint.color = Color.argb(150, 0xAA, 0xB9, 0xC8)
        textPaint.textSize = R * 0.075f
        for (m in RINGS) {
            val y = ringCy - radial(m) * tacR - textPaint.textSize * 0.45f
            // Only labels whose top stays below the well's top edge are drawn. The 1000 m label
            // top sits near cy − 0.96R, so it is kept.
            if (y - textPaint.textSize > cy - R)
                c.drawText(m.toInt().toString(), cx, y, textPaint)
        }

        // камеры: относительный пеленг (0° = вверх) и дистанция radial() от центра радара
        val dotBase = 0.022f   // базовый размер точки в долях радиуса колодца
        // Sorted far to near, so the nearest dot is drawn last and ends up on top.
        for (tg in targets.sortedByDescending { it.dist }) {  // ближние рисуются поверх далёких
            val r  = radial(tg.dist) * tacR
            // Shifting by −90° makes rel = 0 point up, because screen y grows downward.
            val ang = Math.toRadians(tg.rel - 90)
            val px = cx + r * cos(ang).toFloat()
            val py = ringCy + r * sin(ang).toFloat()
            // Measured from the well centre (cy), not the radar centre, to match the clip circle.
            if (Math.hypot((px - cx).toDouble(), (py - cy).toDouble()) > 0.96f * R) continue  // точки у края колодца не рисуем
            val ah = tg.cam.id == aheadId
            // Example: 250 m → t = 0.75 and dot size (0.0225 + 0.022)·R. At 1 km and beyond, only
            // dotBase is left.
            val t = (1f - (tg.dist / 1000.0).toFloat()).coerceIn(0f, 1f)   // 0 на 1 км → 1 в упор (размер = приближение)
            val sz = (t * 0.03f + dotBase) * R * (if (ah) 1.45f else 1f)
            val base = if (ah) Palette.orangeGlow else Palette.orange
            Metal.drawGlowDot(c, px, py, sz, base, base, paint)
            if (ah) {  // камера впереди: точка крупнее + оранжевое кольцо вокруг
                paint.reset(); paint.isAntiAlias = true
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = R * 0.008f
                paint.color = Color.argb(120, 0xFF, 0x78, 0x28)
                c.drawCircle(px, py, sz * 2.1f, paint)
            }
        }
        c.restore()

        // стрелка игрока — рисуется поверх всех точек
        arrow.reset()
        // Arrow size reads textPaint.textSize, which is still R·0.075 here. It must be built
        // before the warning text changes that size.
        arrow.moveTo(cx, ringCy - textPaint.textSize * 1.1f)
        arrow.lineTo(cx + textPaint.textSize * 0.8f, ringCy + textPaint.textSize * 0.9f)
        arrow.lineTo(cx, ringCy + textPaint.textSize * 0.45f)
        arrow.lineTo(cx - textPaint.textSize * 0.8f, ringCy + textPaint.textSize * 0.9f)
        arrow.close()
        paint.reset(); paint.isAntiAlias = true; paint.style = Paint.Style.FILL
        paint.color = if (hasFix) Color.WHITE else Palette.text3
        // сначала мягкий размытый ореол, затем чёткая стрелка поверх
        paint.maskFilter = BlurMaskFilter(textPaint.textSize * 0.5f, BlurMaskFilter.Blur.NORMAL)
        // Alpha goes after the colour because setting color also replaces alpha.
        paint.alpha = 120
        c.drawPath(arrow, paint)
        paint.maskFilter = null
        paint.alpha = 255
        c.drawPath(arrow, paint)

        // блик корпуса поверх радарной схемы (выше центра — свет сверху)
        paint.reset(); paint.isAntiAlias = true
        paint.shader = LinearGradient(cx, cy - R, cx, cy, intArrayOf(Color.argb(22, 255, 255, 255), Color.TRANSPARENT), null, Shader.TileMode.CLAMP)
        c.save(); c.clipPath(well)
        c.drawOval(RectF(cx - R * 0.9f, cy - R * 1.05f, cx + R * 0.9f, cy - R * 0.1f), paint)
        c.restore()
        paint.shader = null

        // НЕТ СПУТНИКОВ: жёлтое кольцо по краю колодца, полупрозрачная заливка и надпись
        if (!hasFix && !idle) {
            paint.reset(); paint.isAntiAlias = true
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = R * 0.035f
            paint.color = Color.argb(200, 0xFF, 0xAA, 0x28)   // цветное кольцо по диску
            // Inset by half the stroke so the whole ring stays inside R.
            c.drawCircle(cx, cy, R - paint.strokeWidth / 2f, paint)
            paint.style = Paint.Style.FILL
            paint.color = Color.argb(70, 0xFF, 0xAA, 0x28)    // заливка
            c.drawCircle(cx, cy, R, paint)
            textPaint.color = Color.argb(235, 0xFF, 0xBE, 0x46)
            textPaint.textSize = R * 0.11f
            c.drawText("НЕТ СПУТНИКОВ", cx, cy - R * 0.42f, textPaint)
        }

        // бортик поверх всего
        Metal.drawBezel(c, cx, cy, R, outerR, paint)
    }
}
