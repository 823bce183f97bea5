package ru.renlenor.app

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread
import org.json.JSONObject
import ru.renlenor.app.core.Config
import ru.renlenor.app.core.Edge
import ru.renlenor.app.core.Net
import ru.renlenor.app.core.Prefs
import ru.renlenor.app.core.RemoteConfig
import ru.renlenor.app.data.DbUpdater
import ru.renlenor.app.engine.GuideService
import ru.renlenor.app.ui.BrushedMetalDrawable

/** Заставка с логотипом. Пока ставится база — экран ждёт (до SEED_MAX_MS); дальше:
 *  нет базы → в загрузчик; свежая (с dbinfo) → обновление; иначе → карта. */
class SplashActivity : AppCompatActivity() {

    private val h = Handler(Looper.getMainLooper())
    private val created = System.currentTimeMillis()
    private var appOpenAd: com.yandex.mobile.ads.appopenad.AppOpenAd? = null
    private var adFinished = false
    private var adShowing = false
    private var decided = false
    private var forced = false
    private var pendingRemote = 0
    private var wantAd = false
    /**
     * Stays -1 unless dbinfo answers 200, so an error or timeout lets decide pass only once a
     * forced call has come.
     * An answer with no version field gives 0.
     */
    @Volatile private var remoteVersion = -1
    @Volatile private var seedReady = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        Edge.apply(this)
        findViewById<View>(R.id.root).background = BrushedMetalDrawable()
        findViewById<TextView>(R.id.version).text = getString(R.string.splash_version, BuildConfig.VERSION_NAME)

        // Элементы появляются с небольшими задержками
        listOf(R.id.logo, R.id.title, R.id.sub).forEachIndexed { i, id ->
            findViewById<View>(id).animate().alpha(1f).setStartDelay(i * 120L).setDuration(500L).start()
        }

        val prefs = Prefs(this)

        // Служба гида уже работает — сразу на карту, без рекламы и экрана обновления.
        if (GuideService.running) {
            h.postDelayed({ go(MainActivity::class.java) }, 600)
            return
        }

        // Номер запуска решает, пора ли показать App Open
        val launches = prefs.launchCount + 1
        prefs.launchCount = launches
        wantAd = RemoteConfig.appOpenDue(launches)

        // decide never proceeds while adFinished is false, so it is set at once when no ad is
        // wanted.
        if (wantAd) loadAppOpen() else adFinished = true

        // Базы нет: показываем, что ставится встроенная база; засев идёт в фоне.
        if (prefs.dbCount <= 0) {
            findViewById<TextView>(R.id.adHint).apply {
                text = "Устанавливаю встроенную базу камер…"; visibility = View.VISIBLE
            }
        }
        thread(isDaemon = true) {
            DbUpdater.ensureDb(this)
            seedReady = true
            h.post { decide(prefs) }
        }

        // Версия базы на сервере, таймаут 2.5с
        thread(isDaemon = true) {
            // A non-200 response or any exception leaves -1.
            var gotV = -1
            try {
                val conn = Net.open(Config.PATH_DBINFO, 2500)
                if (conn.responseCode == 200) {
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    gotV = JSONObject(body).optInt("version", 0)
                }
                conn.disconnect()
            } catch (_: Exception) {}
            remoteVersion = gotV
            h.post { decide(prefs) }
        }

        h.postDelayed({ decide(prefs) }, MIN_MS)          // минимум показать лого
        h.postDelayed({ decide(prefs, true) }, MAX_MS)    // страховка: не ждать dbinfo дольше
        // This fires just after the seeding ceiling, so a slow seed still ends in navigation.
        h.postDelayed({ decide(prefs, true) }, SEED_MAX_MS + 100L)
        if (wantAd) h.postDelayed({ adTimeout(prefs) }, Config.APPOPEN_WAIT_MS)   // если реклама не вернулась — дальше
    }

    private fun loadAppOpen() {
        try {
            findViewById<View>(R.id.adHint).visibility = View.VISIBLE
            val loader = com.yandex.mobile.ads.appopenad.AppOpenAdLoader(this)
            loader.loadAd(
                com.yandex.mobile.ads.common.AdRequest.Builder("YOUR_APP_OPEN_AD_UNIT_ID").build(),
                object : com.yandex.mobile.ads.appopenad.AppOpenAdLoadListener {
                    override fun onAdLoaded(ad: com.yandex.mobile.ads.appopenad.AppOpenAd) {
                        // A late ad is dropped if navigation already happened or the 4 s timeout
                        // passed.
                        if (isFinishing || decided || adFinished) return
                        appOpenAd = ad
                        showAppOpen(ad)
                    }
                    override fun onAdFailedToLoad(error: com.yandex.mobile.ads.common.AdRequestError) {
                        adFinished = true
                        h.post { decide(Prefs(this@SplashActivity)) }
                    }
                }
            )
        } catch (_: Throwable) { adFinished = true }  // рекламу загрузить не удалось — дальше
    }

    private fun showAppOpen(ad: com.yandex.mobile.ads.appopenad.AppOpenAd) {
        // Реклама на экране — снимаем все отложенные таймеры
        adShowing = true
        // This also cancels adTimeout and the fallback timers, so after this point only finishAd
        // moves the screen on.
        h.removeCallbacksAndMessages(null)
        ad.setAdEventListener(object : com.yandex.mobile.ads.appopenad.AppOpenAdEventListener {
            override fun onAdShown() {}
            override fun onAdImpression(data: com.yandex.mobile.ads.common.ImpressionData?) {}
            override fun onAdDismissed() { finishAd() }
            override fun onAdClicked() {}
            override fun onAdFailedToShow(adError: com.yandex.mobile.ads.common.AdError) { finishAd() }
        })
        try { ad.show(this) } catch (_: Throwable) { finishAd() }
    }

    private fun finishAd() {
        appOpenAd?.setAdEventListener(null)
        appOpenAd = null
        adShowing = false
        adFinished = true
        decide(Prefs(this), force = true)   // реклама отработала — решаем, куда дальше
    }

    private fun adTimeout(prefs: Prefs) {
        if (adShowing || adFinished) return
        adFinished = true
        decide(prefs, force = true)
    }

    private fun decide(prefs: Prefs, force: Boolean = false) {
        // force lifts only the dbinfo wait; the seed ceiling and MIN_MS still apply. It is kept,
        // so the seed's own call still moves on after a forced call that came too early.
        if (force) forced = true
        if (decided || adShowing || !adFinished) return
        // Ждём засев, но не дольше SEED_MAX_MS
        if (!seedReady && System.currentTimeMillis() - created < SEED_MAX_MS) return
        if (System.currentTimeMillis() - created < MIN_MS) return
        // Ждём dbinfo: ответ есть ИЛИ дошли до потолка
        if (remoteVersion == -1 && !forced) return

        val has = prefs.dbCount > 0
        // For example, remote 12, local 10 and skipped 12 gives false, because the user skipped
        // that version.
        val updateAvailable = remoteVersion > 0 && remoteVersion > prefs.dbVersion
                && remoteVersion != prefs.skippedDbVersion
        // Экран обновления — по окну из RemoteConfig, а не при каждом запуске
        val updateScreen = has && remoteVersion > 0 &&
                RemoteConfig.updateScreenDue(prefs.lastUpdateScreenAt)

        // Нет базы, есть новая версия, пора показать экран обновления или база засеяна → загрузчик
        val seeded = has && prefs.dbSeeded && !prefs.seededSkipped
        val target = if (!has || updateAvailable || updateScreen || seeded)
            UpdateActivity::class.java else MainActivity::class.java
        if (target == UpdateActivity::class.java) {
            // 0 means the remote version is unknown. MainActivity always receives 0.
            pendingRemote = if (remoteVersion > 0) remoteVersion else 0
        }
        go(target)
    }

    private fun go(cls: Class<*>) {
        // This guards against a second navigation, since several timers and callbacks can reach
        // here.
        if (decided || isFinishing || isDestroyed) return   // nor once Back has closed the screen
        decided = true
        h.removeCallbacksAndMessages(null)
        startActivity(Intent(this, cls).putExtra("remote", pendingRemote))
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        finish()
    }

    /**
     * The listener is detached so a late ad event cannot call finishAd on a destroyed activity.
     */
    override fun onDestroy() { appOpenAd?.setAdEventListener(null); appOpenAd = null; super.onDestroy() }

    companion object {
        const val MIN_MS = 1200L      // дадим логотипу проявиться
        const val MAX_MS = 2600L      // не задерживаем при медленной сети
        const val SEED_MAX_MS = 20_000L  // первый запуск: потолок ожидания засева
    }
}
