package ru.renlenor.app.engine

import ru.renlenor.app.R

/** Фразы голосовых пакетов; клип фразы — res/raw/<пакет>_<ключ>. */
object Phrases {
    /** Одна фраза по ключу, например "lim_60". */
    data class Line(val key: String)

    /** Клипы res/raw по имени. */
    private val RAW: Map<String, Int> = R.raw::class.java.fields.associate { it.name to it.getInt(null) }

    private var pack = "p"

    /** Пакет голоса: "p", "w" или "m". */
    fun setPack(p: String) { pack = p }

    private fun series(name: String, n: Int) = (1..n).map { Line("${name}_$it") }

    val greeting = series("hello", 6)
    val prefix = series("pre", 10)
    val notSlowed = series("fast", 10)
    val stillFlying = series("angry", 7)
    val praised = series("good", 10)
    val passed = series("pass", 8)
    val calmRide = series("calm", 6)
    val night = (1..30).map { Line("night_" + it.toString().padStart(2, '0')) }
    val dbUpdated = series("db", 4)
    private val goodbye = series("stop", 12)

    val noGps = Line("sys_nogps")
    val gpsBack = Line("sys_gpsback")
    val over = Line("sys_over")
    val back = Line("back")

    val factTownIn = Line("fact_town_in")
    val factTownOut = Line("fact_town_out")
    val factPolice = Line("fact_police")
    val factAvgAhead = Line("fact_avg_ahead")
    val factPoliceAhead = Line("fact_police_ahead")
    val factAmbush = Line("fact_ambush")
    val factKids = Line("fact_kids")
    val factDummy = Line("fact_dummy")
    val factCameraAhead = Line("fact_camera_ahead")

    /** Ограничения, у которых есть клип lim_N. */
    val LIMITS = (10..140 step 10).toList()
    /** Расстояния, у которых есть клип dist_N (у пакета w — до 950). */
    val DISTS = (100..1150 step 50).toList()
    fun limit(n: Int) = Line("lim_$n")
    fun dist(n: Int) = Line("dist_$n")

    /** Случайная фраза из списка, только из тех, что есть в текущем пакете. */
    fun pick(list: List<Line>): Line = list.filter { resId(it) != 0 }.random()

    /** Прощание. */
    fun stopLine(): Line = pick(goodbye)

    /** Имя клипа в текущем пакете, например "p_lim_60". */
    fun file(line: Line) = "${pack}_${line.key}"

    /** Ресурс клипа в текущем пакете; 0 — клипа нет. */
    fun resId(line: Line): Int = RAW[file(line)] ?: 0
}
