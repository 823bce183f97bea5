package ru.renlenor.app

import android.app.NotificationManager
import android.content.ComponentName
import android.location.Location
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import ru.renlenor.app.core.Prefs
import ru.renlenor.app.data.DbUpdater
import ru.renlenor.app.data.Geo
import ru.renlenor.app.engine.ClipLog
import ru.renlenor.app.engine.GuideService
import ru.renlenor.app.ui.PushButtonView
import ru.renlenor.app.ui.RadarView

/**
 * Роль системы для карты и GuideService (и для MapExtrasTest): сервис запускается из намерения
 * «СТАРТ», bindService отдаёт его binder, сыгранные клипы записываются.
 */
class MapDrive {
    val app = TestHost.app
    val clips = ClipLog()
    lateinit var sc: ServiceController<GuideService>
    lateinit var ac: ActivityController<MainActivity>
    val act get() = ac.get()
    var t0 = 0L

    init {
        ShadowChoreographer.setPaused(true)               // кадры анимаций — только по ходу часов
        TestHost.grantLocation()
    }

    /** Часы идут шагами по 100 мс: idleMainLooper(ms) сразу переводит часы на всё время. */
    fun idle(ms: Long) = repeat((ms / 100).toInt()) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) }
    fun <T : View> view(id: Int): T = act.findViewById(id)
    fun text(id: Int) = view<TextView>(id).text.toString()
    fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().also { ac = it }.get()

    /** Намерение сервиса с этим действием (bindService тоже оставляет намерение, без действия). */
    private fun next(action: String) = generateSequence { shadowOf(app).nextStartedService }.first { it.action == action }

    /** «СТАРТ» на открытой карте. */
    fun start() {
        sc = Robolectric.buildService(GuideService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, GuideService::class.java), sc.get().onBind(null))
        view<PushButtonView>(R.id.btnStart).performClick()
        t0 = SystemClock.elapsedRealtime()
        sc.withIntent(next(GuideService.ACTION_START)).startCommand(0, 1)
        idle(100)                                         // подключение к сервису
    }

    /** «СТОП»: прощание, сервис останавливается сам. */
    fun stop() {
        view<PushButtonView>(R.id.btnStart).performClick()
        sc.withIntent(next(GuideService.ACTION_STOP)).startCommand(0, 2)
        idle(3000)
        assertTrue(clips.all.toString(), clips.all.last().startsWith("p_stop_"))
        assertTrue(shadowOf(sc.get()).isStoppedBySelf)
        assertFalse(GuideService.running)
    }

    /** Фикс GPS в d метрах к югу от камеры 56.12000,37.50500, курс на север. */
    fun fix(d: Double, kmh: Int) {
        val (lat, lon) = Geo.offset(56.12, 37.505, 180.0, d)
        val loc = Location("gps").apply { latitude = lat; longitude = lon; speed = kmh / 3.6f; bearing = 0f }
        val cb = GuideService::class.java.getDeclaredField("cb").apply { isAccessible = true }
            .get(sc.get()) as LocationCallback
        cb.onLocationResult(LocationResult.create(listOf(loc)))
    }

    fun close() {
        if (::sc.isInitialized) sc.destroy()
        assertFalse(GuideService.running)
    }
}

/** Ведение (задачи 6 и 7): «СТАРТ» на карте, настоящий GuideService, голос, радар и карточка. */
@RunWith(RobolectricTestRunner::class)
class GuidanceTest {
    private val m = MapDrive()

    @After fun clean() = m.close()

    private fun notifText() = shadowOf(m.app.getSystemService(NotificationManager::class.java))
        .getNotification(GuideService.NOTIF_ID).extras.getCharSequence("android.text").toString()

    @Test fun gpsDriveTowardCamera() {
        assertTrue(DbUpdater.ensureDb(m.app))
        m.open(); m.start()
        assertEquals(GuideService.NOTIF_ID, shadowOf(m.sc.get()).lastForegroundNotificationId)
        assertNotNull(GuideService::class.java.getDeclaredField("fused").apply { isAccessible = true }.get(m.sc.get()))
        assertTrue(m.view<PushButtonView>(R.id.btnStart).active)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()  // ведение идёт — заставка сразу на карту
        m.idle(700)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        m.idle(14_800)                                    // сторож: фикса нет — «нет спутников»
        assertTrue(m.clips.all.first().startsWith("p_hello_"))
        assertEquals("p_sys_nogps", m.clips.all.last())
        val radar = m.view<RadarView>(R.id.radar)

        m.fix(1446.0, 65)                                 // камера на радаре, ещё не впереди
        m.idle(300)
        assertEquals("p_sys_gpsback", m.clips.all.last())
        assertEquals(listOf(56.12), radar.targets.filter { it.cam.limit == 60 }.map { it.cam.lat })
        assertNull(radar.aheadId)
        Thread.sleep(3000)                                // 2.5 с кандидата и 3 с между уведомлениями

        m.fix(380.0, 65)                                  // рубеж предупреждения: голос, карточка, уведомление
        assertNotNull(radar.aheadId)
        assertEquals("Камера", m.text(R.id.camTitle))
        assertEquals("60", m.text(R.id.camSub))
        assertEquals("380 м", m.text(R.id.camDist))
        assertEquals("Камера через 380 м · лимит 60", notifText())
        m.idle(1500)
        assertTrue(m.clips.all.toString(), m.clips.all.containsAll(listOf("p_fact_camera_ahead", "p_lim_60", "p_dist_300")))

        m.fix(300.0, 80)                                  // превышение: тревога и сигналы
        m.idle(2100)
        assertTrue(radar.alarm)
        val beeps = m.clips.all.count { it == "beep_1" }
        assertTrue(beeps >= 2)
        m.fix(200.0, 60)                                  // сбросил скорость: тревога кончилась
        m.idle(2100)
        assertFalse(radar.alarm)
        assertEquals(beeps, m.clips.all.count { it == "beep_1" })

        m.fix(10.0, 60); m.fix(-60.0, 60)                 // проехали: камеры впереди нет
        assertNull(radar.aheadId)
        assertEquals(m.act.getString(R.string.clear_ahead), m.text(R.id.camTitle))

        m.stop()                                          // время в пути — до «СТОП», целыми секундами
        assertEquals((SystemClock.elapsedRealtime() - m.t0 - 3000) / 1000, Prefs(m.app).driveSeconds)
        assertEquals(m.act.getString(R.string.not_started).uppercase(), m.text(R.id.camTitle))  // без Telegram
    }

    @Test fun demoDriveMeetsDemoCameras() {
        assertTrue(DbUpdater.ensureDb(m.app))
        Prefs(m.app).demoDrive = true
        m.open(); m.start()
        val radar = m.view<RadarView>(R.id.radar)
        fun drive(cond: () -> Boolean) { repeat(200) { if (cond()) return; m.idle(1000) }; assertTrue(cond()) }
        // демо-камеры по курсу на север: 60 (тип 1) в 900 м и 90 (тип 2) в 2600 м от начала
        for ((id, lim, fact) in listOf(Triple(-1L, "60", "p_fact_camera_ahead"), Triple(-2L, "90", "p_fact_avg_ahead"))) {
            drive { radar.targets.any { it.cam.id == id && it.dist < 1450 } }
            Thread.sleep(2600)                            // кандидат держится 2.5 с
            drive { radar.aheadId == id && m.text(R.id.camSub) == lim }
            m.idle(1500)
            assertTrue(m.clips.all.toString(), m.clips.all.containsAll(listOf(fact, "p_lim_$lim")))
            drive { radar.aheadId == null }               // проехали
        }
        assertTrue(m.sc.get().engine.state.lat > 55.774)  // 2,6 км на север от старта 55.751
        m.stop()
    }
}
