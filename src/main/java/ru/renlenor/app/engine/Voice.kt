package ru.renlenor.app.engine

import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import kotlin.math.pow
import ru.renlenor.app.R
import ru.renlenor.app.core.Prefs

/** Голос: клипы выбранного пакета по очереди, сигналы превышения, музыка по настройке. */
class Voice(ctx: Context) {
    private val ctx = ctx.applicationContext
    private val prefs = Prefs(ctx)
    private val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val queue = ArrayDeque<Pair<Phrases.Line, Int>>()
    private var player: MediaPlayer? = null
    private val beeps = ArrayList<MediaPlayer>()
    private var focus: AudioFocusRequest? = null

    /** Фраза звучит или ждёт очереди. */
    val isBusy: Boolean get() = player != null || queue.isNotEmpty()

    /** Когда закончилась последняя фраза; до первой — время создания. */
    var quietSince = System.currentTimeMillis()
        private set

    // сохранённый пакет действует с запуска
    init { Phrases.setPack(prefs.voicePack) }

    /** Говорит фразы по очереди, null пропускает. */
    fun say(vararg lines: Phrases.Line?) = enqueue(lines.toList(), prefs.voiceVolume)

    /** То же с громкостью volume 0..100 (ночные фразы). */
    fun say(line: Phrases.Line?, volume: Int) = enqueue(listOf(line), volume)

    /** Есть ли клип фразы в текущем пакете. */
    fun hasFile(line: Phrases.Line) = Phrases.resId(line) != 0

    /** Сигнал превышения в выбранном стиле и с громкостью сигналов. */
    fun beep() {
        val id = when (prefs.beepStyle) { 1 -> R.raw.beep_2; 2 -> R.raw.beep_3; else -> R.raw.beep_1 }
        val mp = MediaPlayer.create(ctx, id) ?: return
        val v = prefs.beepVolume / 100f
        mp.setVolume(v, v)
        mp.setOnCompletionListener { beeps.remove(it); it.release() }
        beeps.add(mp)
        mp.start()
    }

    /** Останавливает и освобождает всё. */
    fun shutdown() {
        queue.clear()
        player?.release(); player = null
        for (b in beeps) b.release()
        beeps.clear()
        releaseFocus()
    }

    private fun enqueue(lines: List<Phrases.Line?>, volume: Int) {
        for (l in lines) if (l != null) queue.addLast(l to volume)
        next()
    }

    private fun next() {
        if (player != null) return
        while (queue.isNotEmpty()) {
            val (line, volume) = queue.removeFirst()
            val id = Phrases.resId(line)
            if (id == 0) continue
            val mp = MediaPlayer.create(ctx, id) ?: continue  // не готовится — пропускаем
            // поправка громкости клипа: дБ в множитель амплитуды
            val v = (volume / 100.0 * 10.0.pow(Loudness.correctionDb(Phrases.file(line)) / 20))
                .coerceIn(0.0, 1.0).toFloat()
            mp.setVolume(v, v)
            mp.setOnCompletionListener {
                it.release(); player = null
                quietSince = System.currentTimeMillis()
                next()
            }
            takeFocus()
            player = mp
            mp.start()
            return
        }
        releaseFocus()
    }

    /** Музыка: 0 — не трогаем, 1 — приглушаем, 2 — ставим на паузу. */
    private fun takeFocus() {
        val gain = when (prefs.musicMode) {
            1 -> AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
            2 -> AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
            else -> return
        }
        if (focus != null) return
        focus = AudioFocusRequest.Builder(gain).build().also { am.requestAudioFocus(it) }
    }

    private fun releaseFocus() {
        focus?.let { am.abandonAudioFocusRequest(it) }
        focus = null
    }
}
