package ru.renlenor.app.core

import android.content.Context
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object Net {
    class Host(val url: String, val label: String)

    private const val TAG = "Net"
    /**
     * Until init is called, maybeRefreshHostsFile returns false at once and the pointer file is
     * never fetched.
     */
    @Volatile private var app: Context? = null

    // пауза между кругами перебора серверов
    private const val ROUND_PAUSE_MS = 2000L

    fun init(ctx: Context) { app = ctx.applicationContext }

    // таймаут запроса файла-указателя, мс
    private const val HOSTS_FILE_TIMEOUT_MS = 5000
    // когда последний раз проверяли файл-указатель (обновляет maybeRefreshHostsFile)
    @Volatile private var hostsFileCheckedAt = 0L

    // когда каждый сервер последний раз не ответил (url -> ms)
    private val failedAt = HashMap<String, Long>()

    // список серверов: сначала встроенные из Config, потом из файла-указателя;
    // недавно не ответившие уходят в конец своей группы.
    fun hosts(): List<Host> {
        val statics = Config.HOSTS
            .mapIndexed { i, u -> Host(u, "${i + 1} бэк") }
        val fileList = RemoteConfig.hosts
            .filter { it !in Config.HOSTS }
            .mapIndexed { i, u -> Host(u, "${i + 1} бэк из листа") }

        val now = System.currentTimeMillis()
        // Hosts that failed within PRIMARY_RETRY_MS (10 minutes) go last in their own group. File
        // hosts never come before built-in ones.
        val downNow = synchronized(failedAt) {
            failedAt.filterValues { now - it < Config.PRIMARY_RETRY_MS }.keys
        }

        fun order(list: List<Host>): List<Host> {
            val ok = list.filter { it.url !in downNow }
            val bad = list.filter { it.url in downNow }
            return ok + bad
        }
        // сначала основной список, потом файл-указатель
        return order(statics) + order(fileList)
    }

    @Volatile var lastSource: String = ""
        private set

    // открывает соединение с первым ответившим сервером
    fun open(
        path: String, timeoutMs: Int,
        budgetMs: Long = 0L,
        onTry: ((String) -> Unit)? = null,
        setup: (HttpURLConnection) -> Unit = {}   // например, заголовки запроса
    ): HttpURLConnection {
        maybeRefreshHostsFile(false)                 // раз в сутки подгоним свежий список серверов
        val started = System.currentTimeMillis()
        var lastErr: Exception? = null
        var round = 0
        var listChanged = false
        while (true) {
            round++
            for (h in hosts()) {
                // The budget is checked only from round two, so the first round always tries every
                // host, and so does the extra round after a list change. A budgetMs of 0 sets no
                // time limit.
                if (budgetMs > 0 && round > 1 && !(listChanged && round == 2) && System.currentTimeMillis() - started > budgetMs)
                    throw lastErr ?: IOException("нет серверов")
                val conn: HttpURLConnection? = try {
                    onTry?.invoke(h.label)
                    val c = URL(h.url + path).openConnection() as HttpURLConnection
                    c.connectTimeout = minOf(timeoutMs, Config.CONNECT_TIMEOUT_MS)
                    c.readTimeout = timeoutMs
                    setup(c)
                    c
                } catch (e: Exception) { lastErr = e; null }
                if (conn != null) {
                    try {
                        // Reading responseCode makes the connection. Only 502 and 504 count as
                        // failure; any other code, 404 and 500 included, goes to the caller.
                        val code = conn.responseCode
                        // 502/504 - бэк за nginx лежит, пробуем следующий
                        if (code == 502 || code == 504)
                            throw IOException("HTTP $code (бэкенд за nginx не отвечает)")
                        synchronized(failedAt) { failedAt.remove(h.url) }
                        lastSource = h.label
                        return conn
                    } catch (e: Exception) { lastErr = e }
                }
                conn?.disconnect()
                synchronized(failedAt) { failedAt[h.url] = System.currentTimeMillis() }
                Log.d(TAG, "сервер ${h.url} (${h.label}) не ответил: ${lastErr?.message}")
            }
            // Все серверы не ответили: перепроверяем файл-указатель. Если после первого круга
            // список сменился - ещё круг; в пределах бюджета - повтор после паузы.
            listChanged = maybeRefreshHostsFile(true)
            val retryInside = budgetMs > 0 && System.currentTimeMillis() - started < budgetMs
            // With no budget time left, give up unless the list changed after round one. So a
            // budgetMs of 0 allows at most two rounds.
            if (!retryInside && !(listChanged && round == 1)) throw lastErr ?: IOException("нет серверов")
            if (retryInside) {
                onTry?.invoke("повтор")
                // The pause runs only inside the budget; a round after a list change otherwise
                // starts at once.
                try { Thread.sleep(ROUND_PAUSE_MS) }
                catch (e: InterruptedException) { throw lastErr ?: IOException("прервано") }
            }
        }
    }


    /**
     * Подтянуть файл-указатель на свежий список серверов.
     * force - проверять не чаще раза в минуту вместо раза в сутки.
     * true — список в приложении изменился.
     */
    @Synchronized
    private fun maybeRefreshHostsFile(force: Boolean): Boolean {
        val ctx = app ?: return false
        val now = System.currentTimeMillis()
        val period = if (force) 60_000L else Config.HOSTS_FILE_CHECK_H * 3600_000L
        if (now - hostsFileCheckedAt < period) return false
        // Stamped before the request, so a failed fetch also waits the full period: 60 s when
        // forced, 24 h otherwise.
        hostsFileCheckedAt = now
        var conn: HttpURLConnection? = null
        try {
            val c = URL(Config.HOSTS_FILE_URL).openConnection() as HttpURLConnection
            conn = c
            c.connectTimeout = HOSTS_FILE_TIMEOUT_MS
            c.readTimeout = HOSTS_FILE_TIMEOUT_MS
            c.setRequestProperty("Cache-Control", "no-cache")
            if (c.responseCode != 200) return false
            val text = c.inputStream.bufferedReader().use { it.readText() }
            val urls = text.lines()
                .map { it.substringBefore('#').trim() }
                .filter { it.startsWith("https://") }
            val before = RemoteConfig.hosts
            // An empty or unusable file keeps the current list. Only https lines remain after "#"
            // comments are cut.
            if (urls.isNotEmpty()) RemoteConfig.setHosts(ctx, urls, "hosts.txt")
            return RemoteConfig.hosts != before
        } catch (e: Exception) {
            Log.d(TAG, "файл-указатель недоступен: ${e.message}")
            return false
        } finally {
            conn?.disconnect()
        }
    }
}
