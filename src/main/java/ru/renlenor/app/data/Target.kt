package ru.renlenor.app.data

/**
 * Камера-цель вместе с расстоянием и углами до неё.
 */
data class Target(
    val cam: Camera,
    val dist: Double,
    val bearing: Double,
    val rel: Double,
)
