/*
 * Holds shared ARGB color constants, parsed once when the object initializes, plus a rule that
 * picks a color by comparing a speed with a limit.
 */
package ru.renlenor.app.ui

import android.graphics.Color

object Palette {
    val bg = Color.parseColor("#15171B")
    val bgDark = Color.parseColor("#0E1013")
    val card = Color.parseColor("#1B1F27")
    val line = Color.parseColor("#262B35")

    val orange = Color.parseColor("#FF7A1A")
    val orangeGlow = Color.parseColor("#FF5A00")
    val cyan = Color.parseColor("#22D3EE")
    val green = Color.parseColor("#4ADE80")
    val yellow = Color.parseColor("#FFB020")
    val red = Color.parseColor("#F0483C")

    val text = Color.parseColor("#EBEDF0")
    val text2 = Color.parseColor("#8B92A0")
    val text3 = Color.parseColor("#5A616E")

    val steelLight = Color.parseColor("#D9DCE1")
    val steelMid = Color.parseColor("#8E939B")
    val steelDark = Color.parseColor("#3A3E45")
    val steelDeep = Color.parseColor("#1E2126")

    /**
     * Branch order matters. A limit of zero or less always gives cyan. For limit 60, speeds of 61
     * and above are red, 53 to 60 are yellow, and 52 or below are green.
     */
    fun speedColor(speed: Int, limit: Int): Int = when {
        limit <= 0 -> cyan
        speed > limit -> red
        speed > limit - 8 -> yellow
        else -> green
    }
}
