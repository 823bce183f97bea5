/*
 * Keeps server-tuned app settings in volatile fields whose values persist in one private
 * preferences file. load copies the stored values into the fields synchronously. fetchInBackground
 * downloads JSON on a new thread and writes range-checked values back to the preferences without
 * touching the fields, so a fetch takes effect only after the next load. The exception is hosts:
 * setHosts updates both the field and the stored value at once. The helper predicates at the end
 * combine these fields into ad, update and banner decisions.
 */
package ru.renlenor.app.core

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.net.HttpURLConnection
import org.json.JSONObject
import ru.renlenor.app.BuildConfig

/**
 * Облачные настройки с сервера (/appconfig). Тянутся фоновым потоком, применяются со СЛЕДУЮЩЕГО
 * запуска (значения хранятся в prefs). Сбой сети ничего не меняет.
 */
object RemoteConfig {
    /**
     * Preferences file name used by load, fetchInBackground, setHosts and markInterstitialShown.
     */
    private const val PREFS = "sh_remote"
    private const val TIMEOUT_MS = 4000
    /**
     * 60 × 60 × 1000 = 3,600,000 ms, one hour. It is compared with the stored fetched_at time to
     * throttle network fetches.
     */
    private const val MIN_INTERVAL_MS = 60 * 60 * 1000L

    /**
     * Each field starts with the same fallback that load uses, so before load runs the getters
     * return what an empty preferences file would give. The setters are private, so only load and
     * setHosts change them.
     */
    @Volatile var interstitialHours: Long = Config.AD_INTERSTITIAL_HOURS; private set
    @Volatile var interstitialOn: Boolean = true; private set
    @Volatile var appOpenOn: Boolean = true; private set
    @Volatile var appOpenEvery: Int = Config.APPOPEN_EVERY; private set
    @Volatile var rewardedOn: Boolean = true; private set
    @Volatile var updatePeriodHours: Long = Config.UPDATE_PERIOD_HOURS; private set
    @Volatile var pulseHours: Int = 12; private set
    @Volatile var pulseTimes: Int = 5; private set
    @Volatile var newVersionHours: Int = Config.NEW_VERSION_HOURS; private set
    @Volatile var tgStopSeconds: Int = 7; private set
    @Volatile var bannerUpdateOn: Boolean = true; private set
    @Volatile var bannerUpdateEvery: Int = 2; private set
    @Volatile var roadBannerOn: Boolean = false; private set
    /** Задержка перед показом баннера на экране дороги. */
    @Volatile var roadBannerDelayMin: Int = 5; private set
    @Volatile var roadBannerClearSec: Int = 30; private set
    @Volatile var driveStatsSec: Int = 5; private set
    @Volatile var siteUrl: String = "https://app-site.example/"; private set
    @Volatile var supportOn: Boolean = true; private set
    /** Версия релизной сборки из облака. >7 = вышел релиз новее зашитой. */
    @Volatile var latestVersionCode: Int = 0; private set
    /** Что нового в релизе. */
    @Volatile var whatsNew: String = ""; private set
    @Volatile var updateUrl: String = ""; private set
    @Volatile var telegramOn: Boolean = false; private set
    @Volatile var telegramUrl: String = "https://t.me/+ExampleChannel"; private set
    @Volatile var privacyUrl: String = "https://app-site.example/privacy.html"; private set
    /** Список рабочих серверов. */
    @Volatile var hosts: List<String> = emptyList(); private set

    /**
     * Сохранить список рабочих хостов: обрезка, только https, дедуп.
     * Сохраняется, только если список не пуст и изменился.
     */
    fun setHosts(ctx: Context, list: List<String>, source: String) {
        val clean = list.map { it.trim().trimEnd('/') }
            .filter { it.startsWith("https://") }.distinct()
        // An empty or fully rejected list never clears the stored hosts. The comparison is
        // order-sensitive, so the same hosts in a new order count as a change and are saved.
        if (clean.isNotEmpty() && clean != hosts) {
            hosts = clean
            // Stored comma-joined, the format that load splits. apply writes asynchronously, but
            // the field is already updated.
            prefs(ctx).edit().putString("hosts", clean.joinToString(",")).apply()
            Log.d("RemoteConfig", "серверы ($source): $clean")
        }
    }
    /** Объявление для пользователя. Пусто = нет. */
    @Volatile var notice: String = ""; private set

    /**
     * Going through applicationContext means any Context, Activity or Service, resolves to the
     * same file.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Читает сохранённый ответ синхронно. */
    fun load(ctx: Context) {
        // Call this before reading the fields. Values saved by a fetch during the current run
        // become visible only when load runs again.
        val p = prefs(ctx)
        interstitialHours  = p.getLong("interstitial_hours", Config.AD_INTERSTITIAL_HOURS)
        interstitialOn     = p.getBoolean("interstitial_on", true)
        appOpenOn          = p.getBoolean("appopen_on", true)
        appOpenEvery       = p.getInt("appopen_every", Config.APPOPEN_EVERY)
        rewardedOn         = p.getBoolean("rewarded_on", true)
        updatePeriodHours  = p.getLong("update_hours", Config.UPDATE_PERIOD_HOURS)
        pulseHours         = p.getInt("pulse_hours", 12)
        pulseTimes         = p.getInt("pulse_times", 5)
        newVersionHours    = p.getInt("new_version_hours", Config.NEW_VERSION_HOURS)
        tgStopSeconds      = p.getInt("tg_stop_seconds", 7)
        bannerUpdateOn     = p.getBoolean("banner_update_on", true)
        bannerUpdateEvery  = p.getInt("banner_update_every", 2)
        roadBannerOn       = p.getBoolean("road_banner_on", false)
        roadBannerDelayMin = p.getInt("road_banner_delay_min", 5)
        roadBannerClearSec = p.getInt("road_banner_clear_sec", 30)
        driveStatsSec      = p.getInt("drive_stats_sec", 5)
        // getString is nullable in the platform signature, so the elvis repeats the default to
        // keep the field non-null.
        siteUrl            = p.getString("site_url", "https://app-site.example/") ?: "https://app-site.example/"
        supportOn          = p.getBoolean("support_on", true)
        latestVersionCode  = p.getInt("latest_version_code", 0)
        whatsNew           = p.getString("whats_new", "") ?: ""
        updateUrl          = p.getString("update_url", "") ?: ""
        telegramOn         = p.getBoolean("telegram_on", false)
        telegramUrl        = p.getString("telegram_url", "https://t.me/+ExampleChannel") ?: "https://t.me/+ExampleChannel"
        privacyUrl         = p.getString("privacy_url", "https://app-site.example/privacy.html") ?: "https://app-site.example/privacy.html"
        notice             = p.getString("notice", "") ?: ""
        // An empty stored value splits into a single empty entry, which the filter removes, giving
        // an empty list. This filter accepts any http prefix, while setHosts requires https.
        hosts              = (p.getString("hosts", "") ?: "").split(",").map { it.trim() }.filter { it.startsWith("http") }
    }

    /** Фоновая подтяжка не чаще раза в час. Эффект — на СЛЕДУЮЩЕМ запуске. Сбой только логируется. */
    fun fetchInBackground(ctx: Context) {
        val p = prefs(ctx)
        // fetched_at is written only after a successful parse. A non-200 reply or an exception
        // leaves it unchanged, so the next call retries immediately. For example, a fetch 30
        // minutes ago returns here with no thread started.
        if (System.currentTimeMillis() - p.getLong("fetched_at", 0L) < MIN_INTERVAL_MS) return
        // The caller is not blocked and gets no result; the only outcomes are preference writes
        // and log lines.
        Thread {
            var c: HttpURLConnection? = null
            try {
                // store — параметр канала установки.
                c = Net.open(
                    path = "${Config.PATH_APPCONFIG}?store=${Store.of(ctx).param}",
                    timeoutMs = TIMEOUT_MS,
                ) { it.setRequestProperty("Accept", "application/json") }
                // Leaves the thread lambda. The finally block still disconnects, and nothing is
                // written.
                if (c.responseCode != 200) return@Thread
                // Invalid JSON throws before any editor is opened, so the catch block logs it and
                // the stored values stay as they were.
                val obj = JSONObject(
                    c.inputStream.bufferedReader().use { it.readText() }
                )
                // Значения вне допустимого диапазона игнорируются.
                p.edit().apply {
                    // An out-of-range value keeps the previously stored number, not the default.
                    // For example, interstitial_hours 0 or 1000 is skipped. A missing key yields
                    // the default, which is stored only if it lies within 1..720.
                    obj.optLong("interstitial_hours", Config.AD_INTERSTITIAL_HOURS).let { if (it in 1..720) putLong("interstitial_hours", it) }
                    // Booleans are written unconditionally, so a key missing from the response
                    // resets the stored flag to its default.
                    putBoolean("interstitial_on", obj.optBoolean("interstitial_on", true))
                    putBoolean("appopen_on", obj.optBoolean("appopen_on", true))
                    obj.optInt("appopen_every", Config.APPOPEN_EVERY).let { if (it in 1..50) putInt("appopen_every", it) }
                    putBoolean("rewarded_on", obj.optBoolean("rewarded_on", true))
                    obj.optLong("update_hours", Config.UPDATE_PERIOD_HOURS).let { if (it in 1..720) putLong("update_hours", it) }
                    // The pulse and new-version ranges start at 0, unlike the 1-based ranges for
                    // intervals above.
                    obj.optInt("pulse_hours", 12).let { if (it in 0..720) putInt("pulse_hours", it) }
                    obj.optInt("pulse_times", 5).let { if (it in 0..20) putInt("pulse_times", it) }
                    obj.optInt("new_version_hours", Config.NEW_VERSION_HOURS).let { if (it in 0..720) putInt("new_version_hours", it) }
                    obj.optInt("tg_stop_seconds", 7).let { if (it in 1..60) putInt("tg_stop_seconds", it) }
                    putBoolean("banner_update_on", obj.optBoolean("banner_update_on", true))
                    obj.optInt("banner_update_every", 2).let { if (it in 1..50) putInt("banner_update_every", it) }
                    putBoolean("road_banner_on", obj.optBoolean("road_banner_on", false))
                    obj.optInt("road_banner_delay_min", 5).let { if (it in 0..120) putInt("road_banner_delay_min", it) }
                    obj.optInt("road_banner_clear_sec", 30).let { if (it in 0..600) putInt("road_banner_clear_sec", it) }
                    obj.optInt("drive_stats_sec", 5).let { if (it in 0..60) putInt("drive_stats_sec", it) }
                    // A URL is replaced only when the response gives one starting with http. A
                    // missing or empty value keeps the stored one.
                    obj.optString("site_url", "").takeIf { u -> u.startsWith("http") }
                        ?.let { putString("site_url", it) }
                    putBoolean("support_on", obj.optBoolean("support_on", true))
                    // Not range-checked. A missing key stores 0, which makes newVersionAvailable
                    // false on the next load.
                    putInt("latest_version_code", obj.optInt("latest_version_code", 0))
                    putString("whats_new", obj.optString("whats_new", ""))
                    putString("update_url", obj.optString("update_url", ""))
                    putBoolean("telegram_on", obj.optBoolean("telegram_on", false))
                    obj.optString("telegram_url", "").takeIf { u -> u.startsWith("http") }
                        ?.let { putString("telegram_url", it) }
                    obj.optString("privacy_url", "").takeIf { u -> u.startsWith("http") }
                        ?.let { putString("privacy_url", it) }
                    // A missing notice stores an empty string, which means no announcement.
                    putString("notice", obj.optString("notice", ""))
                    // Список серверов из ответа сохраняется сразу.
                    obj.optJSONArray("hosts")?.let { arr ->
                        setHosts(ctx, (0 until arr.length()).map { arr.optString(it) }, "appconfig")
                    }
                    // Written in the same batch as the values, so the one-hour throttle starts
                    // only once everything here is applied together.
                    putLong("fetched_at", System.currentTimeMillis())
                    apply()
                }
                Log.d("RemoteConfig", "конфиг загружен, применится со следующего запуска")
            } catch (e: Exception) {
                Log.d("RemoteConfig", "конфиг недоступен: ${e.message}")
            } finally {
                // Runs on every path. c is still null if Net.open threw, hence the safe call.
                c?.disconnect()
            }
        }.start()
    }

    /** Межстраничная реклама разрешена облачными флагами. */
    fun interstitialAllowed(): Boolean = interstitialOn && supportOn
    /** Пора обновить баннер каждые N показов. */
    fun bannerUpdateDue(shown: Int): Boolean =
        bannerUpdateOn && bannerUpdateEvery >= 1 && (shown % bannerUpdateEvery == 0)

    /** Пора показать «ручное обновление» (ещё не показывали или прошло ≥ периода). */
    fun updateScreenDue(lastShownAt: Long): Boolean =
        updatePeriodHours in 1..720 &&
        System.currentTimeMillis() - lastShownAt >= updatePeriodHours * 3_600_000L

    /** В облаке релизная сборка новее зашитой. */
    fun newVersionAvailable(): Boolean =
        latestVersionCode > BuildConfig.VERSION_CODE
    /** Можно предлагать Telegram (включено в облаке и есть ссылка). */
    fun telegramVisible(): Boolean = telegramOn && telegramUrl.startsWith("http")
    /** Награждаемая реклама разрешена облаком. */
    fun rewardedAllowed(): Boolean = rewardedOn
    /** Облачный рубильник баннера на экране дороги (дефолт OFF). */
    fun roadBannerAllowed(): Boolean = roadBannerOn
    /**
     * True when launch is a multiple of appOpenEvery. With every = 3, launches 3, 6 and 9 qualify,
     * and so does launch 0. The >= 1 check keeps a zero value read by load from reaching the
     * modulo, where it would throw ArithmeticException.
     */
    fun appOpenDue(launch: Int): Boolean =
        appOpenOn && appOpenEvery >= 1 && (launch % appOpenEvery == 0)

    /** Запомнить время показа межстранички. */
    fun markInterstitialShown(ctx: Context) {
        // Stored in the same preferences file. No method in this object reads
        // interstitial_shown_at back.
        prefs(ctx).edit().putLong("interstitial_shown_at", System.currentTimeMillis()).apply()
    }
}
