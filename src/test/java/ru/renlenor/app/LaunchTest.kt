/*
 * Runs SplashActivity under Robolectric and checks where it goes next. A fresh install seeds the
 * embedded base and opens UpdateActivity. A base older than the server's opens UpdateActivity with
 * the server version. A skipped version goes to the map, and Back during the splash starts
 * nothing. The splash waits MIN_MS by the real clock, so the tests sleep the thread and then poll
 * until the activity finishes.
 */
package ru.renlenor.app

import android.content.Intent
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import ru.renlenor.app.core.Prefs
import ru.renlenor.app.data.DbUpdater

/** Работа 1: запуск App и SplashActivity, куда заставка ведёт дальше. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val app get() = TestHost.app
    private var server: HttpServer? = null

    @After fun stop() { server?.stop(0) }

    private fun splash() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    /** Куда ушла заставка. MIN_MS заставка отсчитывает по настоящим часам. */
    private fun next(s: SplashActivity): Intent {
        // A real sleep, not looper idling, because MIN_MS is counted on real time.
        Thread.sleep(SplashActivity.MIN_MS)
        // The finish is polled with TestHost.waitFor instead of being assumed right after the
        // sleep.
        assertTrue(TestHost.waitFor { s.isFinishing })
        return shadowOf(s).nextStartedActivity
    }

    @Test fun freshInstallSeedsAndGoesToUpdate() {
        val s = splash()
        assertEquals("Устанавливаю встроенную базу камер…", s.findViewById<TextView>(R.id.adHint).text)
        val i = next(s)
        assertEquals(UpdateActivity::class.java.name, i.component?.className)
        assertEquals(19, Prefs(app).dbCount)
        // The splash's own intent is passed on, so UpdateActivity is built with the same extras.
        val u = Robolectric.buildActivity(UpdateActivity::class.java, i).setup().get()
        assertTrue(u.findViewById<TextView>(R.id.text).text.startsWith("Вы работаете на встроенной базе камер."))
    }

    @Test fun routesByServerVersion() {
        server = TestHost.server().also { TestHost.pointAt(it) }        // на сервере версия 12
        val p = Prefs(app)
        DbUpdater.ensureDb(app)                                         // своя база версии 10,
        p.dbSeeded = false                                              // скачанная,
        p.lastUpdateScreenAt = System.currentTimeMillis()               // экран обновления не пора
        p.launchCount = 1
        // The splash counts each launch, so after this one and the next the count asserted below
        // is 3.
        val i = next(splash())
        assertEquals(UpdateActivity::class.java.name, i.component?.className)
        assertEquals(12, i.getIntExtra(UpdateActivity.EXTRA_REMOTE, 0))
        p.skippedDbVersion = 12                         // 3-й запуск: App Open, заглушка — «нет рекламы»
        assertEquals(MainActivity::class.java.name, next(splash()).component?.className)
        assertEquals(3, p.launchCount)
    }

    @Test fun backDuringSplashStartsNothing() {
        val s = splash()
        s.onBackPressedDispatcher.onBackPressed()
        Thread.sleep(SplashActivity.MIN_MS)
        assertTrue(TestHost.waitFor { Prefs(app).dbCount > 0 })                      // засев закончен
        // Runs every main-looper task due within SEED_MAX_MS plus a margin, so any delayed
        // navigation would already have happened.
        ShadowLooper.idleMainLooper(SplashActivity.SEED_MAX_MS + 200, TimeUnit.MILLISECONDS)  // все таймеры
        assertNull(shadowOf(s).nextStartedActivity)
    }
}
