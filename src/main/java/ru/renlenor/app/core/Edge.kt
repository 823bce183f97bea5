package ru.renlenor.app.core

import android.app.Activity
import android.os.Build
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Отступы под системные панели для edge-to-edge на Android 15 (SDK 35) и новее.
 */
object Edge {

    /**
     * Добавляет к исходным паддингам корневого view отступы системных панелей и выреза экрана;
     * top/bottom включают верхний и нижний отступ. requestApplyInsets - чтобы insets пришли сразу.
     */
    fun apply(activity: Activity, top: Boolean = true, bottom: Boolean = true) {
        if (Build.VERSION.SDK_INT < 35) return
        val root = activity.findViewById<ViewGroup?>(android.R.id.content) ?: return
        // Pads the first child of the content view, or the content view itself when it has no
        // children.
        val target = if (root.childCount > 0) root.getChildAt(0) else root
        // Paddings are read once, before any insets, so each new inset dispatch replaces the extra
        // space instead of adding to it.
        val baseL = target.paddingLeft
        val baseT = target.paddingTop
        val baseR = target.paddingRight
        val baseB = target.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(target) { v, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.displayCutout()
            )
            v.setPadding(
                baseL + bars.left,
                baseT + if (top) bars.top else 0,
                baseR + bars.right,
                baseB + if (bottom) bars.bottom else 0
            )
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
        ViewCompat.requestApplyInsets(target)
    }
}
