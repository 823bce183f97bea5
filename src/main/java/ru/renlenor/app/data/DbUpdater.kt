package ru.renlenor.app.data

import android.content.Context
import ru.renlenor.app.R
import ru.renlenor.app.core.Config
import ru.renlenor.app.core.Net
import ru.renlenor.app.core.Prefs
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.zip.GZIPInputStream

/**
 * Обновление базы камер с сервера и первичное заполнение таблицы cams
 * вшитым в APK слепком (res/raw/camdb) без сети.
 */
object DbUpdater {

    private const val DB_BUDGET_MS = 30_000L

    private val seedLock = Any()

    /**
     * Посеять вшитый слепок (gzip из res/raw/camdb) напрямую в базу, если
     * она пуста. Работает без сети. Если база уже не пуста, сразу успех.
     * [seedLock] сериализует параллельные вызовы.
     *
     * Возвращает true при успехе (база посеяна или уже была заполнена),
     * false, если слепок не прочитался или оказался пустым; текст ошибки
     * сохраняется в Prefs.seedError.
     */
    fun seedFromAssets(ctx: Context): Boolean = synchronized(seedLock) {
        val p = Prefs(ctx)
        // The prefs count is checked before the lock-free work, so a second call after a
        // successful seed returns true without opening the resource or the database.
        if (p.dbCount > 0) return true      // уже посеяно — идемпотентно
        try {
            val raw = ctx.resources.openRawResource(R.raw.camdb)
            val input = GZIPInputStream(raw)
            val db = CamDb(ctx)
            val (version, count) = try {
                // The database is closed in the finally block even when the import throws, and the
                // exception then reaches the outer catch.
                BufferedReader(InputStreamReader(input, Charsets.UTF_8), 64 * 1024).use { db.importFrom(it) }
            } finally {
                db.close()
            }
            // Битый/пустой ресурс не считаем успешным сидом.
            if (count < 10) {
                p.seedError = "встроенная база пуста ($count)"
                return false
            }
            p.dbVersion = version
            p.dbCount = count
            // Zero marks the data as never fetched from the server, unlike the timestamps that
            // run() writes.
            p.lastDbUpdate = 0L
            p.dbSeeded = true
            p.seedError = ""
            true
        } catch (e: Throwable) {
            // Throwable also catches errors such as an out-of-memory error during import, and the
            // stored text is cut to 160 characters.
            p.seedError = e.toString().take(160)
            false
        }
    }

    /**
     * Гарантировать, что в базе есть данные. Если prefs или сама таблица
     * говорят, что она заполнена, — ничего не делаем; иначе сеем вшитым
     * слепком.
     */
    fun ensureDb(ctx: Context): Boolean {
        val p = Prefs(ctx)
        // Дешёвая проверка по prefs, до открытия базы.
        return if (p.dbCount > 0) {
            true
        } else {
            // Any failure to open or count the table is treated as an empty table, so it falls
            // through to seeding.
            val n = try {
                val db = CamDb(ctx)
                try { db.count() } finally { db.close() }
            } catch (e: Throwable) { 0 }
            // The threshold of 10 is the same minimum that seedFromAssets requires before it
            // counts a seed as good.
            if (n >= 10) {                 // таблица реально заполнена — обновляем prefs
                p.dbCount = n
                true
            } else {
                seedFromAssets(ctx)
            }
        }
    }

    /** Итог обновления базы. */
    sealed class Result {
        data class Fail(val reason: String, val noInternet: Boolean) : Result()

        /** [fresh] — база действительно скачана, а не оставлена как есть. */
        data class Ok(val version: Int, val count: Int, val fresh: Boolean) : Result()
    }

    /** Колбэк для показа текущей стадии обновления. */
    interface Progress {
        fun onStage(text: String)
    }

    /**
     * Сначала запрашивает /dbinfo и качает тело базы, только если версия
     * на сервере выросла (или [force]). Если версию проверить не удалось
     * из-за базы, считаем, что камер у нас нет.
     */
    fun run(ctx: Context, progress: Progress, force: Boolean = false): Result {
        val prefs = Prefs(ctx)
        return try {
            progress.onStage("Проверяю версию базы…")
            // A missing or non-numeric "version" gives 0, which later forces a full download.
            val serverVer = BufferedReader(
                get(Config.PATH_DBINFO, timeoutMs = 8000, budgetMs = DB_BUDGET_MS, progress)
                    .reader(Charsets.UTF_8), 8 * 1024
            ).use { it.readText() }.let { JSONObject(it).optInt("version", 0) }

            val mine = prefs.dbVersion
            // If the table can't be read, have is 0 and the download goes ahead even when the
            // versions match.
            val have = try {
                val db = CamDb(ctx)
                try { db.count() } finally { db.close() }
            } catch (e: Exception) { 0 }
            // All four conditions must hold to skip. For example, server 5, mine 5 and have 1200
            // skips, but server 0 or have 0 downloads.
            if (!force && serverVer != 0 && serverVer <= mine && have > 0) {
                // Версия на сервере не новее — базу не качаем, только
                // отмечаем проверку и сбрасываем заметки о слепке.
                prefs.lastDbUpdate = System.currentTimeMillis()
                prefs.dbSeeded = false
                prefs.skippedDbVersion = 0
                prefs.seededSkipped = false
                return Result.Ok(mine, have, false)
            }

            progress.onStage("Скачиваю камеры…")
            // get() asks for identity encoding, so the gzip body arrives unchanged and is unpacked
            // here.
            val gz = GZIPInputStream(get(Config.PATH_CAMDB, timeoutMs = 30_000, budgetMs = DB_BUDGET_MS, progress))
            progress.onStage("Записываю базу… (${Net.lastSource})")
            val (version, count) = CamDb(ctx).let { db ->
                try {
                    BufferedReader(InputStreamReader(gz, Charsets.UTF_8), 64 * 1024).use { db.importFrom(it, minRows = 10) }
                } finally { db.close() }
            }
            // An empty result returns before any prefs are written, and importFrom keeps the old
            // table, so the stored version, count and cameras stay as they were.
            if (count < 10) return Result.Fail("база пришла пустой", false)
            // Если в теле версии нет — берём с /dbinfo,
            // иначе следующий запуск снова скачает базу целиком.
            prefs.dbVersion = version.takeIf { it != 0 } ?: serverVer
            prefs.dbCount = count
            prefs.lastDbUpdate = System.currentTimeMillis()
            // Настоящее скачивание сбрасывает все заметки о слепке и пропуске.
            prefs.dbSeeded = false
            prefs.skippedDbVersion = 0
            prefs.seededSkipped = false
            Result.Ok(prefs.dbVersion, count, true)
        } catch (e: UnknownHostException) {
            Result.Fail("нет сети", true)
        } catch (e: SocketTimeoutException) {
            Result.Fail("сервер не ответил", true)
        } catch (e: HttpError) {
            Result.Fail("HTTP ${e.code}", false)
        } catch (e: IOException) {
            Result.Fail(e.message ?: "ошибка сети", true)
        } catch (e: Exception) {
            Result.Fail(e.message ?: e.javaClass.simpleName, false)
        }
    }

    // Открывает соединение через Net.open и сообщает о смене источника в
    // progress. Тело просим без HTTP-сжатия: gzip распаковывает вызывающий.
    @Throws(IOException::class, HttpError::class)
    private fun get(path: String, timeoutMs: Int, budgetMs: Long, progress: Progress): InputStream {
        val conn = Net.open(
            path, timeoutMs = timeoutMs, budgetMs = budgetMs,
            onTry = { via -> progress.onStage(if (via == "повтор") "Серверы молчат, пробую ещё раз…" else "Беру $via…") },
            setup = { it.setRequestProperty("Accept-Encoding", "identity") },
        )
        // Any status other than 200, including redirects, throws before the body is read.
        if (conn.responseCode != 200) throw HttpError(conn.responseCode)
        return conn.inputStream
    }

    /**
     * This extends Exception, not IOException, so run() reports it with noInternet = false.
     */
    class HttpError(val code: Int) : Exception("HTTP $code")
}
