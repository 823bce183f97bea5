package ru.renlenor.app.core

/**
 * Переключатели сборки.
 */
object DevConfig {

    /** Главный тумблер рекламы — менять здесь перед сборкой релизного AAB. */
    const val ADS_MASTER: Boolean = true

    /** Демо-режим езды вместо реального GPS. Держать false в релизах! */
    const val DEMO_DRIVE: Boolean = false

    /** Показывать отладочную информацию. */
    const val SHOW_DEBUG_INFO: Boolean = false
}
