/*
 * Tests small map-screen features through the MapDrive harness, each with its own Prefs or
 * sh_remote cloud settings: the update-tab pulse, the one-time voice hint, the trip total after
 * start, the Telegram invite after stop, double Back to exit and keep-screen-on while guiding.
 * Cloud values are written to sh_remote and reloaded with RemoteConfig.load before the screen
 * opens, and cleared after each test.
 */
package ru.renlenor.app

import android.content.Intent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.renlenor.app.core.Prefs
import ru.renlenor.app.core.RemoteConfig

/** Мелочи карты (задача 12), каждая со своими настройками. */
@RunWith(RobolectricTestRunner::class)
class MapExtrasTest {
    private val m = MapDrive()
    private val prefs = Prefs(m.app)
    private val remote = m.app.getSharedPreferences("sh_remote", 0)

    /**
     * Every test starts with 19 cameras recorded in Prefs.
     */
    @Before fun base() { prefs.dbCount = 19 }

    @After fun clean() {
        m.close()
        // Clears the cloud values and reloads them, so no test sees another test's settings.
        remote.edit().clear().commit(); RemoteConfig.load(m.app)
    }

    @Test fun updatePulseWhenBaseOlderThanPulseHours() {
        remote.edit().putInt("pulse_hours", 12).putInt("pulse_times", 3).commit(); RemoteConfig.load(m.app)
        val idle = m.app.getColor(R.color.text2)
        for ((ageHours, pulses) in listOf(11 to false, 13 to true)) {
            // The base age sits just under or just over the 12-hour pulse_hours threshold.
            prefs.lastDbUpdate = System.currentTimeMillis() - ageHours * 3600_000L
            val nav = m.open().findViewById<TextView>(R.id.navUpdate)
            m.idle(1400)                                  // пульс после 0,9 с, середина первого цикла
            // A pulsing label shows a colour other than text2 in the middle of a cycle.
            assertEquals(pulses, nav.currentTextColor != idle)
            m.idle(3000)
            // Three seconds later the label is back to the idle colour in both cases.
            assertEquals(idle, nav.currentTextColor)
        }
    }

    @Test fun voiceHintShownOnce() {
        m.open()
        val hint = ShadowDialog.getLatestDialog()
        assertTrue(hint.isShowing)
        assertTrue(shadowOf(hint.window!!.decorView).innerText().contains("Голос можно сменить"))
        hint.dismiss()
        m.open()
        // The second open shows no new dialog, so the hint appears only once across launches.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test fun tripTotalAfterStart() {
        prefs.driveSeconds = 3720
        m.open(); m.start()
        m.fix(5000.0, 60)                                 // первый фикс, камер рядом нет
        // 3720 s is 3600 s plus 120 s, so the card shows 1 hour and 2 minutes.
        assertEquals("Вы в пути с нами уже\n1 час 2 минуты", m.text(R.id.camTitle))
        m.idle(RemoteConfig.driveStatsSec * 1000L + 500)  // отсчёт кончился — «впереди чисто»
        assertEquals(m.act.getString(R.string.clear_ahead), m.text(R.id.camTitle))
        m.stop()
    }

    @Test fun telegramInviteAfterStop() {
        remote.edit().putBoolean("telegram_on", true).commit(); RemoteConfig.load(m.app)
        m.open(); m.start(); m.stop()
        assertEquals(m.act.getString(R.string.main_tg_after_stop), m.text(R.id.camTitle))
        assertEquals(View.VISIBLE, m.view<View>(R.id.tgBar).visibility)
        m.view<View>(R.id.card).performClick()
        val open = shadowOf(m.act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals(RemoteConfig.telegramUrl, open.dataString)
    }

    @Test fun doubleBackToExit() {
        val act = m.open()
        act.onBackPressed()
        assertFalse(act.isFinishing)
        assertEquals("Нажмите «Назад» ещё раз, чтобы выйти", ShadowToast.getTextOfLatestToast())
        act.onBackPressed()
        assertTrue(act.isFinishing)
    }

    @Test fun screenKeptOnOnlyWhileGuiding() {
        fun on() = m.act.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        m.open()
        assertFalse(on())
        m.start()
        assertTrue(on())
        prefs.keepScreenOn = false
        // Stopping and restarting the activity applies the flag again from Prefs while guiding
        // goes on.
        m.ac.stop().start()                               // вернулись на карту: настройка выключена
        assertFalse(on())
        prefs.keepScreenOn = true
        m.ac.stop().start()
        assertTrue(on())
        m.stop()
        // After stop the flag is cleared even though keepScreenOn is true.
        assertFalse(on())
    }
}
