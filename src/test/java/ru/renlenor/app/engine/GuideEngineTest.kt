package ru.renlenor.app.engine

import java.util.Calendar
import kotlin.math.pow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Правила движка; помощники TestDrive, ClipLog, camLine, playFor — в VoiceTest.kt. */
@RunWith(RobolectricTestRunner::class)
class GuideEngineTest {
    @After fun clean() = Phrases.setPack("p")

    private fun quiet(vararg cams: String) = TestDrive(*cams).apply { prefs.humor = false }

    /** Новая камера объявляется, только продержавшись впереди 2.5 с. */
    @Test fun newCameraHolds2500ms() {
        val d = quiet(camLine(220.0))
        d.at(0.0, 60); Thread.sleep(1500); d.at(0.0, 60); playFor()
        assertNull(d.engine.state.ahead); assertEquals(emptyList<String>(), d.clips.all)
        Thread.sleep(1000); d.at(0.0, 60); playFor()
        assertEquals(listOf("p_fact_camera_ahead", "p_lim_60", "p_dist_150"), d.clips.said)
    }

    /** onlyWhenOver: под ограничением камера берётся молча; превышение потом — только сигнал. */
    @Test fun onlyWhenOverKeepsQuietUnderLimit() {
        val d = quiet(camLine(220.0)).apply { prefs.onlyWhenOver = true }
        d.at(0.0, 60); Thread.sleep(2500); d.at(0.0, 60); playFor()
        assertNotNull(d.engine.state.ahead); assertEquals(emptyList<String>(), d.clips.all)
        d.at(0.0, 90); playFor(500)
        assertEquals(listOf("beep_1"), d.clips.all)
    }

    /** Тревога — выше предела 60 плюс overCorr. */
    @Test fun overCorrMovesAlarmThreshold() {
        val d = quiet(camLine(220.0))
        d.at(0.0, 60); Thread.sleep(2500)
        val alarms = listOf(61 to 0, 60 to 0, 51 to -10, 70 to 10, 71 to 10).map { (kmh, corr) ->
            d.prefs.overCorr = corr; d.at(0.0, kmh); d.engine.state.alarm
        }
        assertEquals(listOf(true, false, true, false, true), alarms)
    }

    /** Знаки ближе 60 м друг к другу объявляются один раз, дальний знак — своим чередом. */
    @Test fun nearInfoSignsAnnouncedOnce() {
        val d = quiet(camLine(150.0, 8, 0), camLine(180.0, 8, 0), camLine(400.0, 6, 0))
        for (m in listOf(0.0, 130.0, 330.0)) { d.quietLongAgo(); d.at(m, 50); playFor() }
        assertEquals(listOf("p_fact_kids", "p_dist_100", "p_fact_town_in"), d.clips.said)
    }

    /** Ближняя камера, смотрящая поперёк курса, пропускается; объявляется следующая. */
    @Test fun sidewaysCameraSkipped() {
        val d = quiet(camLine(100.0, limit = 40, dir = 90, brg = 15.0), camLine(220.0))
        d.at(0.0, 60); Thread.sleep(2500); d.at(0.0, 60); playFor()
        assertEquals(60, d.engine.state.ahead?.cam?.limit)
        assertEquals("p_lim_60", d.clips.said[1])
    }

    /** Ругань — когда превышение продлится терпение (1 с), считая от конца речи. */
    @Test fun scoldAfterPatience() {
        val d = quiet(camLine(220.0)).apply { prefs.scoldMidSec = 1 }
        d.at(0.0, 80); Thread.sleep(2500)
        d.at(0.0, 80); d.at(0.0, 80)         // объявление; пока голос занят, отсчёт заново
        playFor(); d.at(0.0, 80); playFor()
        assertEquals(3, d.clips.said.size)
        Thread.sleep(1000); d.at(0.0, 80); playFor()
        assertEquals("p_sys_over", d.clips.said.last())
    }

    /** Ночные фразы — только в часы Prefs.isNightNow, с ночной громкостью. */
    @Test fun nightTalkKeepsToNightHours() {
        val d = quiet().apply { prefs.nightVolume = 30 }
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        d.prefs.nightFrom = (h + 2) % 24; d.prefs.nightTo = (h + 3) % 24
        d.at(0.0, 60)                        // первая точка только заводит отсчёт
        GuideEngine::class.java.getDeclaredField("lastNightAt").run { isAccessible = true; setLong(d.engine, 1L) }
        d.at(0.0, 60); playFor()
        assertEquals(emptyList<String>(), d.clips.all)
        d.prefs.nightTo = d.prefs.nightFrom  // ночь круглые сутки
        d.at(0.0, 60); playFor()
        val n = d.clips.said.single()
        assertTrue(n, n.matches(Regex("p_night_\\d\\d")))
        assertEquals(0.3f * 10.0.pow(Loudness.correctionDb(n) / 20).toFloat(), d.clips.volume(n), 0.001f)
    }
}
