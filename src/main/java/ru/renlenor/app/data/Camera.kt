package ru.renlenor.app.data

/**
 * Модель камеры.
 * type: 2 средняя скорость · 3 пост ДПС · 4..8 информационные;
 * +100 = «камера назад».
 */
data class Camera(
    val id: Long,
    val lat: Double,
    val lon: Double,
    val type: Int,
    val limit: Int,   // км/ч
    val dir: Int      // градусы или -1
) {
    val kind: Int get() = if (type >= 100) type - 100 else type
    val isBack: Boolean get() = type >= 100
    /** информационная камера (kind 4..8) */
    val isInfo: Boolean get() = kind in 4..8

    fun typeName(): String = when (kind) {
        2 -> "Средняя скорость"
        3 -> "Пост ДПС"
        4 -> "Муляж"
        5 -> "Засада"
        6 -> "Начало нас. пункта"
        7 -> "Конец нас. пункта"
        8 -> "Дети"
        else -> "Камера"
    }
}
