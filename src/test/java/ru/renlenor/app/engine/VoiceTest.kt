package ru.renlenor.app.engine

import android.media.AudioManager
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import ru.renlenor.app.R
import ru.renlenor.app.TestHost
import ru.renlenor.app.core.Prefs
import ru.renlenor.app.data.CamDb
import ru.renlenor.app.data.Geo

/** Имена клипов res/raw по id. */
val RAW_NAMES: Map<Int, String> = R.raw::class.java.fields.associate { it.getInt(null) to it.name }

/** Все плееры MediaPlayer.create по порядку; id клипа тень получает после создания, поэтому имена читаются потом. */
class ClipLog {
    val made = ArrayList<ShadowMediaPlayer>()
    init { TestHost.sound(); ShadowMediaPlayer.setCreateListener { _, s -> made.add(s) } }
    val all get() = made.map { RAW_NAMES[it.sourceResId]!! }
    val said get() = all.filterNot { it.startsWith("beep_") }
    fun volume(name: String) = made.first { RAW_NAMES[it.sourceResId] == name }.leftVolume
}

/** Время главного потока: клип звучит 300 мс, сигнал тревоги — раз в секунду. */
fun playFor(ms: Long = 2000) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

/** Строка базы камер: камера в m метрах от (55, 37) по азимуту brg. */
fun camLine(m: Double, type: Int = 1, limit: Int = 60, dir: Int = -1, brg: Double = 0.0) =
    Geo.offset(55.0, 37.0, brg, m).let { (la, lo) -> "$la,$lo,$type,$limit,$dir" }

/** Езда на север от (55, 37); камеры в настоящей CamDb, GuideEngine собран, как в GuideService. */
class TestDrive(vararg cams: String) {
    val clips = ClipLog()
    val prefs = Prefs(TestHost.app)
    val voice = Voice(TestHost.app)
    val engine = GuideEngine(CamDb(TestHost.app).apply {
        importFrom(cams.joinToString("\n", "version=1\n").reader().buffered())
    }, voice, prefs)

    /** Точка в m метрах к северу, курс 0°. */
    fun at(m: Double, kmh: Int) =
        Geo.offset(55.0, 37.0, 0.0, m).let { (la, lo) -> engine.onLocation(la, lo, kmh / 3.6f, 0f, true, false) }

    /** Голос молчит давно: окно 5 с в handleInfo идёт по настоящим часам. */
    fun quietLongAgo() = Voice::class.java.getDeclaredField("quietSince").run { isAccessible = true; setLong(voice, 0L) }
}

@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    @After fun clean() = Phrases.setPack("p")

    /** Камера впереди: клипы выбранного пакета по порядку, сигнал в выбранном стиле, пока скорость выше. */
    @Test fun engineAnnouncesCameraAndBeepsWhileOver() {
        val d = TestDrive(camLine(360.0))
        d.prefs.voicePack = "w"; d.prefs.beepStyle = 2
        d.at(0.0, 72); Thread.sleep(2500)
        val born = d.voice.quietSince
        d.at(0.0, 72)                       // 72 > 60 + 10
        assertTrue(d.voice.isBusy); assertEquals(born, d.voice.quietSince)
        playFor(1500)
        assertFalse(d.voice.isBusy); assertTrue(d.voice.quietSince >= born + 2500)
        val said = d.clips.said
        assertTrue(said[0], said[0].matches(Regex("w_pre_\\d+")))   // юмор по умолчанию
        assertEquals(listOf("w_fact_camera_ahead", "w_lim_60", "w_dist_250"), said.drop(1))
        assertEquals(listOf("beep_3", "beep_3"), d.clips.all.filter { it.startsWith("beep_") })
        d.at(0.0, 60); playFor(3000)
        assertFalse(d.engine.state.alarm)
        assertEquals(2, d.clips.all.count { it.startsWith("beep_") })
    }

    /** pick и stopLine не берут клипов, которых нет в пакете (у p нет night_26, stop_11/12); пакет переживает перезапуск. */
    @Test fun packClipsOnlyAndPackSurvivesRestart() {
        val clips = ClipLog()
        Voice(TestHost.app)
        val picked = (1..300).flatMap { listOf(Phrases.pick(Phrases.night), Phrases.stopLine()) }
        assertTrue(picked.map { Phrases.file(it) }.all { it in RAW_NAMES.values })
        Prefs(TestHost.app).voicePack = "m"
        Phrases.setPack("p")                 // новый процесс: пакет по умолчанию
        Voice(TestHost.app).say(Phrases.back, Phrases.limit(60)); playFor()
        assertEquals(listOf("m_back", "m_lim_60"), clips.said)
    }

    /** Громкость голоса с поправкой Loudness (w_lim_90 +5 дБ, до 1.0; p_fact_town_out −4 дБ), громкость сигнала. */
    @Test fun volumeWithLoudnessCorrection() {
        val clips = ClipLog()
        val prefs = Prefs(TestHost.app).apply { voicePack = "w"; beepVolume = 40; beepStyle = 1 }
        val voice = Voice(TestHost.app)
        voice.say(Phrases.limit(90)); voice.say(Phrases.limit(90), 50); playFor()
        prefs.voicePack = "p"; voice.say(Phrases.factTownOut); voice.beep(); playFor()
        assertEquals(listOf("w_lim_90", "w_lim_90", "p_fact_town_out", "beep_2"), clips.all)
        val vols = clips.made.map { it.leftVolume }
        listOf(1f, 0.889f, 0.631f, 0.4f).forEachIndexed { i, v -> assertEquals(v, vols[i], 0.001f) }
    }

    /** Музыка на время речи: 1 — приглушить, 2 — пауза (фокус звука), 0 — не трогать; после речи фокус отдаётся. */
    @Test fun musicDuckedOrPausedWhileSpeaking() {
        ClipLog()
        val am = shadowOf(TestHost.app.getSystemService(AudioManager::class.java))
        for ((mode, gain) in listOf(1 to AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, 2 to AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, 0 to null)) {
            Prefs(TestHost.app).musicMode = mode
            val before = am.lastAudioFocusRequest
            Voice(TestHost.app).say(Phrases.back)
            val req = am.lastAudioFocusRequest
            if (gain == null) { assertSame(before, req); continue }
            assertEquals(gain, req.durationHint)
            playFor()
            assertSame(req.audioFocusRequest, am.lastAbandonedAudioFocusRequest)
        }
    }
}
