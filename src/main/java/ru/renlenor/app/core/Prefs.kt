package ru.renlenor.app.core

import android.content.Context
import android.content.SharedPreferences
import ru.renlenor.app.engine.Phrases

/** Хранилище настроек. */
class Prefs(ctx: Context) {
    /**
     * The application context is kept so a passed Activity is not referenced for as long as this
     * object lives.
     */
    private val prefs: SharedPreferences =
        ctx.applicationContext.getSharedPreferences("renlenor", Context.MODE_PRIVATE)

    var humor: Boolean
        get() = prefs.getBoolean("humor", true)
        set(v) = prefs.edit().putBoolean("humor", v).apply()


    /** Голосовой пакет: "p", "w" или "m". Без сохранённого значения выводится
     * из старой настройки strict_husband. */
    var voicePack: String
        get() = prefs.getString("voice_pack", null)?.takeIf { it in listOf("p", "w", "m") }
            ?: if (prefs.contains("strict_husband"))
                /**
                 * Saved legacy strict_husband true gives "m", false gives "w"; with neither key
                 * present the pack is "p". Nothing is written back, so this is re-derived on every
                 * read until voicePack is set.
                 */
                if (prefs.getBoolean("strict_husband", false)) "m" else "w"
            else "p"
        set(v) { prefs.edit().putString("voice_pack", v).apply(); Phrases.setPack(v) }

    /** Режим предупреждений: 0, 1 или 2. */
    var warnMode: Int
        get() = prefs.getInt("warn_mode", 1).coerceIn(0, 2)
        set(v) = prefs.edit().putInt("warn_mode", v.coerceIn(0, 2)).apply()

    /** Множитель порога предупреждения для текущего режима. */
    val warnFactor: Double
        get() = when (warnMode) {
            // Mode 0 raises the threshold and mode 2 lowers it: a threshold of 60 becomes 78 or
            // 45. Mode 1 keeps 60.
            0 -> 1.30
            2 -> 0.75
            else -> 1.0
        }

    /** Поправка к скорости, %: -10, 0 или 10 (по умолчанию 10). */
    var overCorr: Int
        get() = prefs.getInt("over_corr", 10).let { if (it == -10 || it == 0 || it == 10) it else 10 }
        set(v) = prefs.edit().putInt("over_corr", if (v == -10 || v == 0 || v == 10) v else 10).apply()

    /**
     * Default is 3. Values are clamped to 1..10 on both read and write, so a stored out-of-range
     * value still reads as 1 or 10.
     */
    private fun scoldGet(k: String): Int = prefs.getInt(k, 3).coerceIn(1, 10)

    private fun scoldSet(k: String, v: Int) = prefs.edit().putInt(k, v.coerceIn(1, 10)).apply()

    /**
     * The three scold durations are separate keys that share the same default and range.
     */
    var scoldSlowSec: Int
        get() = scoldGet("scold_slow")
        set(v) = scoldSet("scold_slow", v)

    var scoldMidSec: Int
        get() = scoldGet("scold_mid")
        set(v) = scoldSet("scold_mid", v)

    var scoldFastSec: Int
        get() = scoldGet("scold_fast")
        set(v) = scoldSet("scold_fast", v)

    var nightOn: Boolean
        get() = prefs.getBoolean("night_on", true)
        set(v) = prefs.edit().putBoolean("night_on", v).apply()

    var nightFrom: Int
        get() = prefs.getInt("night_from", 22).coerceIn(0, 23)
        set(v) = prefs.edit().putInt("night_from", v.coerceIn(0, 23)).apply()

    var nightTo: Int
        get() = prefs.getInt("night_to", 7).coerceIn(0, 23)
        set(v) = prefs.edit().putInt("night_to", v.coerceIn(0, 23)).apply()

    var nightEveryMin: Int
        get() = prefs.getInt("night_every", 15).coerceIn(5, 120)
        set(v) = prefs.edit().putInt("night_every", v.coerceIn(5, 120)).apply()

    /**
     * Only the setter clamps to 0..100; the getter returns the stored value as is. The same holds
     * for voiceVolume, beepVolume and beepStyle.
     */
    var nightVolume: Int
        get() = prefs.getInt("night_volume", 60)
        set(v) = prefs.edit().putInt("night_volume", v.coerceIn(0, 100)).apply()

    /** Попадает ли час в ночной интервал; интервал может переходить через полночь,
     * при совпадении границ ночь считается круглосуточной. */
    fun isNightNow(hour: Int): Boolean {
        // Each property read goes to storage, so both bounds are read once and the comparisons
        // below see the same pair.
        val from = nightFrom
        val to = nightTo
        if (from == to) return true
        // The end hour is exclusive. 1 to 5 covers hours 1..4; 22 to 7 wraps past midnight and
        // covers 22, 23 and 0..6.
        if (from < to) return hour in from until to
        return hour >= from || hour < to
    }

    var voiceVolume: Int
        get() = prefs.getInt("voice_volume", 100)
        set(v) = prefs.edit().putInt("voice_volume", v.coerceIn(0, 100)).apply()

    var beepVolume: Int
        get() = prefs.getInt("beep_volume", 80)
        set(v) = prefs.edit().putInt("beep_volume", v.coerceIn(0, 100)).apply()

    var beepStyle: Int
        get() = prefs.getInt("beep_style", 0)
        set(v) = prefs.edit().putInt("beep_style", v.coerceIn(0, 2)).apply()

    /** Режим музыки 0..2; без сохранённого значения выводится из старой настройки duck. */
    var musicMode: Int
        get() = prefs.getInt("music_mode", if (prefs.getBoolean("duck", true)) 1 else 0)
        set(v) = prefs.edit().putInt("music_mode", v.coerceIn(0, 2)).apply()

    /**
     * Modes 1 and 2 both duck. With no music_mode saved, the legacy duck flag decides, and it
     * defaults to true, which gives mode 1.
     */
    val duckMusic: Boolean
        get() = musicMode != 0

    var onlyWhenOver: Boolean
        get() = prefs.getBoolean("only_over", false)
        set(v) = prefs.edit().putBoolean("only_over", v).apply()

    /** Держать экран включённым. */
    var keepScreenOn: Boolean
        get() = prefs.getBoolean("keep_screen", true)
        set(v) = prefs.edit().putBoolean("keep_screen", v).apply()

    /** Демо-режим езды, по умолчанию выключен. */
    var demoDrive: Boolean
        get() = prefs.getBoolean("demo", false)
        set(v) = prefs.edit().putBoolean("demo", v).apply()


    /** Время последнего обновления базы, 0 — обновлений не было. */
    var lastDbUpdate: Long
        get() = prefs.getLong("db_updated_at", 0L)
        set(v) = prefs.edit().putLong("db_updated_at", v).apply()

    /** Была ли база заполнена начальными данными. */
    var dbSeeded: Boolean
        get() = prefs.getBoolean("db_seeded", false)
        set(v) = prefs.edit().putBoolean("db_seeded", v).apply()

    /** Версия базы, обновление до которой было пропущено. */
    var skippedDbVersion: Int
        get() = prefs.getInt("skipped_db_version", 0)
        set(v) = prefs.edit().putInt("skipped_db_version", v).apply()

    var seededSkipped: Boolean
        get() = prefs.getBoolean("seeded_skipped", false)
        set(v) = prefs.edit().putBoolean("seeded_skipped", v).apply()

    /** Версия базы. */
    var dbVersion: Int
        get() = prefs.getInt("db_version", 0)
        set(v) = prefs.edit().putInt("db_version", v).apply()

    /** Последняя ошибка начального заполнения базы. Пусто — ошибки нет. */
    var seedError: String
        get() = prefs.getString("seed_error", "") ?: ""
        set(v) = prefs.edit().putString("seed_error", v).apply()

    /** Последнее известное число записей в базе. */
    var dbCount: Int
        get() = prefs.getInt("db_count", 0)
        set(v) = prefs.edit().putInt("db_count", v).apply()

    /** Когда в последний раз показали экран обновления. */
    var lastUpdateScreenAt: Long
        get() = prefs.getLong("upd_screen_at", 0L)
        set(v) = prefs.edit().putLong("upd_screen_at", v).apply()

    /** Сколько раз показали экран обновления. */
    var updateScreenCount: Int
        get() = prefs.getInt("upd_screen_count", 0)
        set(v) = prefs.edit().putInt("upd_screen_count", v).apply()

    var voiceHintShown: Boolean
        get() = prefs.getBoolean("voice_hint_shown", false)
        set(v) = prefs.edit().putBoolean("voice_hint_shown", v).apply()

    /** Когда показали сообщение о новой версии. */
    var newVersionShownAt: Long
        get() = prefs.getLong("new_version_shown_at", 0L)
        set(v) = prefs.edit().putLong("new_version_shown_at", v).apply()

    /** Когда в последний раз поднималось напоминание об обновлении, 0 — не поднималось. */
    var lastUpdatePulse: Long
        get() = prefs.getLong("upd_pulse_at", 0L)
        set(v) = prefs.edit().putLong("upd_pulse_at", v).apply()

    /** Сколько раз приложение запускали. */
    var launchCount: Int
        get() = prefs.getInt("launch_count", 0)
        set(v) = prefs.edit().putInt("launch_count", v).apply()

    /** Накопленное время езды в секундах, не меньше нуля. */
    var driveSeconds: Long
        get() = prefs.getLong("drive_seconds", 0L)
        set(v) = prefs.edit().putLong("drive_seconds", v.coerceAtLeast(0L)).apply()

    /** Когда начался учёт времени езды, 0 — ещё не начался. */
    var driveSince: Long
        get() = prefs.getLong("drive_since", 0L)
        set(v) = prefs.edit().putLong("drive_since", v).apply()

    /** Добавляет секунды езды; неположительные значения игнорируются. */
    fun addDriveSeconds(sec: Long) {
        // Zero and negative amounts return before driveSince is touched, so they never start the
        // tracking period.
        if (sec<=0) return
        // driveSince is in epoch milliseconds, while driveSeconds counts seconds.
        if (driveSince==0L) driveSince=System.currentTimeMillis() // учёт начался сейчас
        driveSeconds += sec
    }

}
