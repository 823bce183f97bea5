/*
 * Installs or refreshes the app's local database through DbUpdater, then opens MainActivity, or
 * only closes itself when started with EXTRA_MANUAL. On a fresh install (Prefs.dbCount at or below
 * zero) a background thread first installs the embedded base, and Skip can wait for it to finish.
 * Otherwise the update button may be gated behind a rewarded ad. loadRewarded, showRewarded and
 * retryRewardedThenUpdate share the flags updating, retryWaiting and rewardEarned, so startUpdate
 * runs once the reward is earned, the ad fails, or REWARD_WAIT_MS runs out. Worker threads report
 * back through runOnUiThread, and onResult either moves on or turns the button into a retry.
 */
package ru.renlenor.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader
import com.yandex.mobile.ads.rewarded.Reward
import com.yandex.mobile.ads.rewarded.RewardedAd
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoader

import ru.renlenor.app.core.Config
import ru.renlenor.app.core.Edge
import ru.renlenor.app.core.Net
import ru.renlenor.app.core.Prefs
import ru.renlenor.app.core.RemoteConfig
import ru.renlenor.app.data.DbUpdater
import ru.renlenor.app.engine.Phrases
import ru.renlenor.app.engine.Voice
import ru.renlenor.app.ui.BrushedMetalDrawable

class UpdateActivity : AppCompatActivity() {

    /**
     * Created lazily in onResult, and only after a successful update; onDestroy shuts it down
     * after a delay.
     */
    private var voice: Voice? = null
    /**
     * Read from EXTRA_MANUAL. When true, goMain only finishes, the screen time is not stamped, and
     * the flag is passed on to DbUpdater.run.
     */
    private var manual = false

    /**
     * Non-null only between a successful load and the moment the ad is shown or fails. unlockPlain
     * reads non-null as "the ad path owns the button".
     */
    private var rewarded: RewardedAd? = null
    /**
     * Set in onRewarded and never cleared, so after one earned reward a retry click goes straight
     * to startUpdate without another ad.
     */
    private var rewardEarned = false
    /**
     * True from startUpdate until onResult. It blocks a second update and makes ads that load late
     * do nothing.
     */
    private var updating = false

    private var interstitial: InterstitialAd? = null

    // Fresh install: the embedded offline base is installed first.
    private var firstRun = false
    /**
     * Written on the seed thread and read on the UI thread. seeded is written before it, so once
     * the UI thread sees true here, seeded is already final.
     */
    @Volatile private var seedDone = false
    @Volatile private var seeded = false
    // The user asked to enter with the embedded base but the seed is still running — finish
    // by itself once it completes instead of leaving them on this screen.
    private var skipWaiting = false

    /**
     * True while a retry click waits for an ad. Whichever comes first (load success, load failure
     * or timeout) clears it, so the other handlers skip their part.
     */
    private var retryWaiting = false
    private val REWARD_WAIT_MS = 6000L  // after this, update without a reward

    private lateinit var btn: Button
    private lateinit var skip: Button
    private lateinit var progress: TextView
    private lateinit var supportBox: View
    private lateinit var btnWatch: Button
    private lateinit var btnTelegram: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update)
        manual = intent.getBooleanExtra(EXTRA_MANUAL, false)
        Edge.apply(this)
        findViewById<View>(R.id.root).background = BrushedMetalDrawable()

        btn = findViewById(R.id.btnUpdate)
        skip = findViewById(R.id.btnSkip)
        progress = findViewById(R.id.progressText)
        supportBox = findViewById(R.id.supportBox)
        btnWatch = findViewById(R.id.btnWatch)
        btnTelegram = findViewById(R.id.btnTelegram)

        // Notice from remote config; blank → hidden.
        RemoteConfig.notice.takeIf { it.isNotBlank() }?.let { text ->
            findViewById<TextView>(R.id.notice).apply { this.text = text; visibility = View.VISIBLE }
        }

        val prefs = Prefs(this)
        // A count of zero or less counts as a fresh install, which switches every gating branch
        // below.
        firstRun = prefs.dbCount <= 0
        // Only automatic openings record the time. A manual visit leaves it unchanged.
        if (!manual) prefs.lastUpdateScreenAt = System.currentTimeMillis()

        if (firstRun) {
            findViewById<TextView>(R.id.title).text = getString(R.string.upd_title_first)
            findViewById<TextView>(R.id.text).text = getString(R.string.upd_text_first)
            btn.text = getString(R.string.upd_button_first)
            findViewById<TextView>(R.id.rewardHint).apply {
                text = getString(R.string.upd_seeded_hint); visibility = View.VISIBLE
            }
            // Install the embedded offline base; the download waits for it to finish.
            Thread {
                // ensureDb runs off the UI thread; its boolean says whether the embedded base was
                // installed.
                seeded = DbUpdater.ensureDb(this)
                seedDone = true
                runOnUiThread {
                    // The activity may already be closing when the seed ends, so its views are
                    // left alone.
                    if (isFinishing) return@runOnUiThread
                    if (!seeded) {
                        // Seed failed: hide Skip and show the error.
                        skip.visibility = View.GONE
                        findViewById<TextView>(R.id.rewardHint).text =
                            "Встроенная база не установилась: " +
                            Prefs(this).seedError.ifEmpty { "неизвестная ошибка" }
                    } else if (skipWaiting) {
                        // skipWaiting was set by a Skip tap made while the seed was still running.
                        goMain()
                    }
                }
            }.start()
        } else {
            // dbSeeded means the user is still on the embedded base, so a tailored prompt replaces
            // the usual text.
            findViewById<TextView>(R.id.text).text =
                if (prefs.dbSeeded)
                    "Вы работаете на встроенной базе камер. Скачайте свежую с сервера — " +
                    "это несколько секунд."
                else getString(R.string.upd_text)
            // Banner on the update screen when remote config says it's due.
            val shown = prefs.updateScreenCount + 1
            // The counter grows on every non-first opening, manual ones included. For example, if
            // it was 2, then 3 is stored and passed to bannerUpdateDue.
            prefs.updateScreenCount = shown
            if (RemoteConfig.bannerUpdateDue(shown)) loadBanner()
        }

        skip.setOnClickListener {
            // Remember the skipped server version.
            val remote = intent.getIntExtra(EXTRA_REMOTE, 0)
            val p = Prefs(this)
            // EXTRA_REMOTE defaults to 0, so nothing is recorded when the caller gave no version.
            if (remote > 0) p.skippedDbVersion = remote
            // Remember that the embedded base was kept.
            if (p.dbSeeded) p.seededSkipped = true
            // If the seed failed, Skip was already hidden. So this branch only covers a seed still
            // in progress, and the seed thread calls goMain when it ends.
            if (firstRun && !seedDone) {
                // Wait for the seed, then go in by itself.
                skipWaiting = true
                skip.isEnabled = false
                progress.text = "Устанавливаю встроенную базу…"
                progress.visibility = View.VISIBLE
            } else goMain()
        }

        if (!firstRun && RemoteConfig.telegramVisible()) {
            btnTelegram.visibility = View.VISIBLE
            btnTelegram.setOnClickListener {
                // A failure to open the link, such as no app handling the URI, is swallowed.
                try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(RemoteConfig.telegramUrl))) }
                catch (_: Exception) {}
            }
        }

        // The plain button stays disabled while a rewarded ad loads behind it; it unlocks
        // after REWARD_WAIT_MS or when the load ends without an ad. Not on the first install.
        if (!firstRun && RemoteConfig.rewardedAllowed()) {
            btn.isEnabled = false
            btn.alpha = 0.5f
            // Unlocks after 6000 ms unless an ad has arrived by then. A load failure can unlock it
            // sooner.
            btn.postDelayed({ unlockPlain() }, REWARD_WAIT_MS)
            loadRewarded()
        }

        // Interstitial: the support block appears once the ad has loaded.
        if (!firstRun && RemoteConfig.interstitialAllowed()) loadInterstitial()

        btn.setOnClickListener {
            // Taps are ignored while an update runs or while a retry waits for its ad.
            if (updating || retryWaiting) return@setOnClickListener
            // Rewarded ad loaded → show it; the update starts after watching.
            // If the ad isn't loaded yet → retry loading, then show.
            val ad = rewarded
            // Order of checks: a loaded, unwatched ad is shown first. Next, if ads are allowed but
            // none is ready, the load is retried. Only then does the update start directly.
            if (ad != null && !rewardEarned) { showRewarded(ad); return@setOnClickListener }
            if (!rewardEarned && !firstRun && RemoteConfig.rewardedAllowed()) {
                retryRewardedThenUpdate(); return@setOnClickListener
            }
            startUpdate()
        }

        btnWatch.setOnClickListener {
            val ad = interstitial ?: return@setOnClickListener
            // The interstitial is single-use. It is cleared and the box hidden before showing, so
            // a second tap returns early.
            interstitial = null
            supportBox.visibility = View.GONE
            ad.setAdEventListener(object : InterstitialAdEventListener {
                override fun onAdShown() { RemoteConfig.markInterstitialShown(this@UpdateActivity) }
                override fun onAdDismissed() { ad.setAdEventListener(null) }
                override fun onAdClicked() {}
                override fun onAdFailedToShow(error: AdError) {}
                override fun onAdImpression(impressionData: ImpressionData?) {}
            })
            try { ad.show(this) } catch (_: Throwable) {}
        }
    }

    private fun loadBanner() {
        val box = findViewById<View>(R.id.bannerBox)
        val banner = findViewById<BannerAdView>(R.id.bannerUpdate)
        // Posted so the box has been laid out and has a width. For example, 1080 px at density
        // 2.75 gives 392 dp, which goes to the banner size.
        box.post {
            try {
                val dp = resources.displayMetrics.density
                val w = (box.width / dp).toInt()
                // Widths of 50 dp or less load no banner; any ad SDK exception is dropped.
                if (w > 50) {
                    banner.setAdSize(BannerAdSize.sticky(this, w))
                    banner.loadAd(AdRequest.Builder(Config.AD_BANNER_UPDATE).build())
                }
            } catch (_: Throwable) {}
        }
    }

    private fun unlockPlain() {
        // Called from the timeout and from a plain load failure. It stays locked if an update or
        // retry owns the button, or if a loaded ad does.
        if (isFinishing || updating || retryWaiting || rewarded != null) return
        btn.isEnabled = true
        btn.alpha = 1f
    }

    /** First click without a loaded ad: wait up to REWARD_WAIT_MS for it, then update. */
    private fun retryRewardedThenUpdate() {
        // Set before loadRewarded, so a load that finishes quickly still sees that a click is
        // waiting.
        retryWaiting = true
        btn.isEnabled = false
        btn.alpha = 0.5f
        progress.text = getString(R.string.upd_ad_loading)
        loadRewarded()
        btn.postDelayed({
            // A load result that arrived first cleared the flag, so this timeout then does
            // nothing.
            if (!retryWaiting || isFinishing) return@postDelayed
            retryWaiting = false
            val ad = rewarded
            if (ad != null && !rewardEarned) showRewarded(ad)
            else {
                // Ad didn't load in time — the driver gets the file without watching.
                progress.text = ""
                startUpdate()
            }
        }, REWARD_WAIT_MS)
    }

    private fun loadRewarded() {
        try {
            RewardedAdLoader(this).loadAd(AdRequest.Builder(Config.AD_REWARDED).build(),
                object : RewardedAdLoadListener {
                    override fun onAdLoaded(ad: RewardedAd) {
                        // An ad that arrives after the update started, or while closing, is
                        // dropped and not stored.
                        if (isFinishing || updating) return
                        rewarded = ad
                        btn.text = getString(R.string.upd_button_reward)
                        findViewById<TextView>(R.id.rewardHint).visibility = View.VISIBLE
                        btn.isEnabled = true
                        btn.alpha = 1f
                        // The retry click was waiting for this ad — show it right away,
                        // not wait for the timeout.
                        if (retryWaiting) {
                            retryWaiting = false
                            progress.text = ""
                            showRewarded(ad)
                        }
                    }
                    override fun onAdFailedToLoad(error: AdRequestError) {
                        // If a click was waiting, the update starts without an ad; otherwise the
                        // plain button just unlocks.
                        rewarded = null
                        if (retryWaiting) {
                            retryWaiting = false
                            progress.text = ""
                            if (!isFinishing && !updating) startUpdate()
                        } else unlockPlain()
                    }
                })
        } catch (_: Throwable) {
            // If building or starting the loader throws, this is handled the same as a load
            // failure.
            rewarded = null
            if (retryWaiting) { retryWaiting = false; startUpdate() } else unlockPlain()
        }
    }

    /** File downloads only after the user finishes watching the ad. */
    private fun showRewarded(ad: RewardedAd) {
        // The button stays disabled while the ad is up; only a dismissal without reward re-enables
        // it.
        btn.isEnabled = false
        ad.setAdEventListener(object : RewardedAdEventListener {
            override fun onAdShown() {}
            override fun onRewarded(reward: Reward) { rewardEarned = true }
            // A show failure still leads to an update, so the user is never stuck without the
            // file.
            override fun onAdFailedToShow(error: AdError) {
                // The ad couldn't be shown — update anyway.
                ad.setAdEventListener(null); rewarded = null; startUpdate()
            }
            // The ad is used up either way. Without a reward, the next tap goes through the retry
            // path, or straight to the update if ads are no longer allowed.
            override fun onAdDismissed() {
                ad.setAdEventListener(null); rewarded = null
                if (rewardEarned) startUpdate()
                else {
                    btn.isEnabled = true
                    progress.text = getString(R.string.upd_reward_not_done)
                    if (RemoteConfig.rewardedAllowed()) loadRewarded()
                }
            }
            override fun onAdClicked() {}
            override fun onAdImpression(impressionData: ImpressionData?) {}
        })
        // A synchronous show exception is treated like a show failure.
        try { ad.show(this) } catch (_: Throwable) { rewarded = null; startUpdate() }
    }

    private fun loadInterstitial() {
        try {
            InterstitialAdLoader(this).loadAd(AdRequest.Builder(Config.AD_INTERSTITIAL).build(),
                object : InterstitialAdLoadListener {
                    override fun onAdLoaded(ad: InterstitialAd) {
                        // The support box only appears for a live activity; btnWatch then shows
                        // this stored ad.
                        if (isFinishing) return
                        interstitial = ad
                        supportBox.visibility = View.VISIBLE
                    }
                    override fun onAdFailedToLoad(error: AdRequestError) { interstitial = null }
                })
        } catch (_: Throwable) { interstitial = null }
    }

    private fun startUpdate() {
        // updating is set on the UI thread before the worker starts, so repeated calls from the ad
        // callbacks do nothing.
        if (updating) return
        updating = true
        btn.isEnabled = false
        skip.isEnabled = false
        progress.text = getString(R.string.upd_wait)
        Thread {
            val result = DbUpdater.run(this, object : DbUpdater.Progress {
                // onStage is called on the worker thread, so each stage text is handed to the UI
                // thread.
                override fun onStage(text: String) { runOnUiThread { progress.text = text } }
            }, manual)
            // The result is always handled on the UI thread, where updating is reset.
            runOnUiThread { onResult(result) }
        }.start()
    }

    private fun onResult(result: DbUpdater.Result) {
        updating = false
        when (result) {
            is DbUpdater.Result.Ok -> {
                // The download source is shown only for a fresh result with a non-empty name, for
                // example "…: 1200 · <source>".
                val src = Net.lastSource.takeIf { it.isNotEmpty() && result.fresh }
                progress.text = "Камер в базе: ${result.count}" + (src?.let { " · $it" } ?: "")
                // After onDestroy no new Voice is made: nothing would shut it down.
                if (!isDestroyed) try {
                    (voice ?: Voice(this).also { voice = it }).say(Phrases.pick(Phrases.dbUpdated))
                } catch (_: Exception) {}
                // The 600 ms delay leaves the count on screen briefly before moving on.
                progress.postDelayed({ goMain() }, 600)
            }
            is DbUpdater.Result.Fail -> {
                progress.text = ""
                findViewById<TextView>(R.id.text).text =
                    if (result.noInternet) getString(R.string.upd_fail_net)
                    else getString(R.string.upd_fail_srv)
                btn.text = getString(R.string.upd_retry)
                btn.isEnabled = true
                skip.isEnabled = true
                // The used or stale ad reference is dropped. Because rewardEarned stays true after
                // a watched ad, retrying needs no new ad.
                rewarded = null
                // Only a successfully installed seed lets the user go on to the map.
                if (firstRun && seedDone && seeded) {
                    // Update failed, but the seed is in place — go straight to the map.
                    progress.text = "Установлена встроенная база"
                    // The 900 ms delay lets the notice show before the map opens.
                    progress.postDelayed({ goMain() }, 900)
                }
            }
        }
    }

    private fun goMain() {
        // A manual opening returns to whichever screen launched it instead of starting
        // MainActivity again.
        if (manual) { finish(); return }
        startActivity(Intent(this, MainActivity::class.java))
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        finish()
    }

    override fun onDestroy() {
        // Let a phrase in progress finish before the engine is shut down.
        voice?.let { v -> Handler(Looper.getMainLooper()).postDelayed({ v.shutdown() }, 8000) }
        voice = null
        // Listeners are detached so ad callbacks no longer reach this destroyed activity.
        rewarded?.setAdEventListener(null); rewarded = null
        interstitial?.setAdEventListener(null); interstitial = null
        super.onDestroy()
    }

    companion object {
        /**
         * Boolean extra read into manual in onCreate.
         */
        const val EXTRA_MANUAL = "manual"
        // Server base version; Skip records it as skipped.
        const val EXTRA_REMOTE = "remote"
    }
}
