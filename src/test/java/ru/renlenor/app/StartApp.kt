/*
 * Walks the launch chain as on a phone: each screen is built from the intent started by the
 * previous one, beginning with SplashActivity and stopping at MainActivity or after five screens.
 * On UpdateActivity the test waits for the update button to become enabled, captures the screen
 * and presses the button. show prints the visible text and saves a PNG of each step.
 */
package ru.renlenor.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Запуск приложения как на телефоне: `mvn -q test -Dtest=StartApp`. Robolectric создаёт `App`, хост
 * поднимает заглушку сервера камер, даёт геолокацию и звук, запускает `SplashActivity` и идёт за
 * экранами до карты (на экране обновления жмёт «Обновить»). Текст экранов — в вывод, PNG — в target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test fun start() {
        val server = TestHost.server()
        try {
            TestHost.pointAt(server)
            TestHost.grantLocation()
            TestHost.sound()
            // Typed as Activity so each later screen can replace it.
            var a: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            // Five screens at most, so a loop of screens cannot run forever.
            for (n in 1..5) {
                val next = shadowOf(a)
                if (a is UpdateActivity) {
                    val b = a.findViewById<View>(R.id.btnUpdate)
                    // A timeout is ignored here; the screen is still captured and clicked.
                    TestHost.waitFor { b.isEnabled }
                    show(n, a)
                    b.performClick()
                }
                // MainActivity gets only 1.5 s because it ends the walk; other screens get up to
                // 30 s for background work to start the next one.
                TestHost.waitFor(if (a is MainActivity) 1500 else 30_000) { next.peekNextStartedActivity() != null }
                // UpdateActivity was captured before the click, so it is skipped here.
                if (a !is UpdateActivity) show(n, a)
                if (a is MainActivity) break
                // nextStartedActivity takes the intent off the queue; if nothing was started, the
                // walk stops.
                val intent = next.nextStartedActivity ?: break
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(intent.component!!.className) as Class<Activity>
                a = Robolectric.buildActivity(cls, intent).setup().get()
            }
        } finally { server.stop(0) }
    }

    /** Видимый текст экрана в вывод, снимок окна в target/screens/. */
    private fun show(n: Int, a: Activity) {
        val root = a.window.decorView
        fun texts(v: View): List<String> = when {
            // isShown is also false when an ancestor is hidden, so hidden subtrees add no text.
            !v.isShown -> emptyList()
            v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
            else -> emptyList()
        }
        println("== ${a.javaClass.simpleName}\n" + texts(root).joinToString("\n") { "  $it" })
        // createBitmap throws on zero width or height, so the decor view must already be laid out.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        // The file name begins with the step number, so screens sort in launch order.
        val f = File("target/screens/$n-${a.javaClass.simpleName}.png").apply { parentFile.mkdirs() }
        // The quality value is ignored for PNG.
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  → $f")
    }
}
