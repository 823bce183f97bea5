/*
 * Spherical-earth helpers for great-circle distance, initial bearing, the point reached from a
 * start, a bearing and a distance, and signed angle differences; inputs and outputs are degrees
 * and metres, with conversion to radians done inside each call and no shared state.
 */
package ru.renlenor.app.data

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object Geo {
    /**
     * Mean Earth radius in metres; it scales both distance and offset.
     */
    private const val R = 6371000.0

    /** расстояние в метрах */
    fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).pow(2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
        // Haversine formula.
        return 2 * R * atan2(sqrt(a), sqrt(1 - a))
    }

    /** азимут от (lat1,lon1) к (lat2,lon2), градусы 0..360 */
    fun bearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val p1 = Math.toRadians(lat1)
        val p2 = Math.toRadians(lat2)
        val dl = Math.toRadians(lon2 - lon1)
        val y = sin(dl) * cos(p2)
        val x = cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl)
        // atan2 returns -180..180 degrees; adding 360 and taking % 360 maps it to 0..360, e.g. -90
        // becomes 270.
        return (Math.toDegrees(atan2(y, x)) + 360) % 360
    }

    /** точка, смещённая от (lat,lon) на dist метров по bearing градусам */
    fun offset(lat: Double, lon: Double, brg: Double, dist: Double): Pair<Double, Double> {
        // Distance turned into an angle in radians.
        val d = dist / R
        val b = Math.toRadians(brg)
        val la = Math.toRadians(lat)
        val lo = Math.toRadians(lon)
        val la2 = asin(sin(la) * cos(d) + cos(la) * sin(d) * cos(b))
        val lo2 = lo + atan2(sin(b) * sin(d) * cos(la), cos(d) - sin(la) * sin(la2))
        return Math.toDegrees(la2) to Math.toDegrees(lo2)
    }

    /** градусов долготы на метр на заданной широте */
    fun lonDegPerMeter(lat: Double): Double = 1.0 / (111_320.0 * cos(Math.toRadians(lat)))

    const val LAT_DEG_PER_METER = 9.04649900488511e-6

    /** разница углов в диапазоне -180..180 */
    fun angleDiff(a: Double, b: Double): Double {
        // Kotlin % keeps the dividend's sign, so d falls in -360..360 before wrapping; e.g. a=10,
        // b=350 gives -340, then +20.
        var d = (a - b) % 360.0
        if (d > 180) d -= 360
        if (d < -180) d += 360
        return d
    }
}
