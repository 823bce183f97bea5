package ru.renlenor.app.core

/** Форматирование времени в пути по-русски. */
object DriveTime {

    /** Выбирает форму слова для числа: «1 час», «2 часа», «5 часов». */
    private fun plural(n: Long, one: String, few: String, many: String): String {
        val m10 = n % 10
        val m100 = n % 100
        return when {
            // The last two digits are checked before the last digit, so 11–14 take the "many"
            // form: 11 часов, but 21 час and 22 часа.
            m100 in 11..14 -> many
            m10 == 1L -> one
            m10 in 2..4 -> few
            else -> many
        }
    }

    /** Неразрывные пробелы между тысячами: «1 234 часа». */
    private fun group(n: Long): String = buildString {
        val s = n.toString()
        for ((i, c) in s.withIndex()) {
            // A separator goes before each digit that has a multiple of three digits after it:
            // 1234 gives "1 234".
            if (i > 0 && (s.length - i) % 3 == 0) append('\u00A0')
            append(c)
        }
    }

    /** Из секунд - строка вида «2 часа 5 минут». */
    fun format(totalSec: Long): String {
        val hours = totalSec / 3600
        val minutes = (totalSec % 3600) / 60

        val hourPart = if (hours > 0)
            "${group(hours)} " + plural(hours, "час", "часа", "часов")
        else ""

        // Minutes are dropped only on whole hours: 3600 gives "1 час", and 3660 gives "1 час 1
        // минута".
        val minutePart = if (minutes > 0 || hours == 0L) {
            "$minutes " + plural(minutes, "минута", "минуты", "минут")
        } else ""

        // пустые части не выводим
        return if (hours == 0L && minutes == 0L) {
            "меньше минуты"
        } else {
            listOf(hourPart, minutePart).filter { it.isNotEmpty() }.joinToString(" ")
        }
    }
}
