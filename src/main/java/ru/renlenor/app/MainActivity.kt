/*
 * Runs the main screen of the guide. The start button starts or stops GuideService. While the
 * activity is started, it binds to the service and gets GuideEngine.State snapshots through the
 * engine listener; render turns each one into radar targets, the speed-dial colour, the GPS
 * indicator and the camera card. Several modes share the card: idle text, camera details, a
 * Telegram invite after stopping, and a drive-time summary after starting. The tgShowing,
 * statsShowing and statsPending flags keep one mode from overwriting another mid-countdown.
 * RemoteConfig gates the new-version button and window, the update pulse and both countdown bars,
 * and Prefs holds stored timestamps, counts and user options.
 */
package ru.renlenor.app

import android.Manifest
import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import kotlin.math.roundToInt
import ru.renlenor.app.core.Edge
import ru.renlenor.app.core.Prefs
import ru.renlenor.app.core.RemoteConfig
import ru.renlenor.app.data.DbUpdater
import ru.renlenor.app.engine.GuideEngine
import ru.renlenor.app.engine.GuideService
import ru.renlenor.app.ui.Palette
import ru.renlenor.app.ui.PushButtonView
import ru.renlenor.app.ui.RadarView
import ru.renlenor.app.ui.SpeedDialView

class MainActivity : AppCompatActivity() {
    private lateinit var prefs: Prefs
    private lateinit var radar: RadarView
    private lateinit var speed: SpeedDialView
    private lateinit var btn: PushButtonView
    private lateinit var camTitle: TextView
    private lateinit var camSub: TextView
    private lateinit var camDist: TextView
    private lateinit var camCol: LinearLayout
    private lateinit var gpsText: TextView
    private lateinit var gpsDot: View
    private lateinit var humorText: TextView
    private lateinit var debug: TextView
    private lateinit var tgBar: View
    private lateinit var card: View
    private var fontK = 1f
    /**
     * Countdown animator of the Telegram invite bar, kept so a new invite or a hide can cancel it.
     */
    private var tgAnim: android.animation.ValueAnimator? = null
    /**
     * True while the Telegram invite owns the card: cardIdle then leaves tgBar visible,
     * showStatsAfterStart refuses to run, and the invite's end callback acts only while it is
     * still set.
     */
    private var tgShowing = false
    private lateinit var navUpdate: TextView
    private lateinit var roadBanner: ru.renlenor.app.ui.RoadBanner
    private var statsAnim: android.animation.ValueAnimator? = null
    /**
     * Set by startGuide and cleared by stopGuide or by the first render with a fix, which is the
     * one moment the drive summary may appear.
     */
    private var statsPending = false
    /**
     * True while the summary occupies the card; render then keeps it on screen instead of the
     * clear-ahead text.
     */
    private var statsShowing = false

    private var service: GuideService? = null
    /**
     * Records that bindService was called, so bindGuide binds at most once and onStop unbinds only
     * a live binding.
     */
    private var bound = false
    /**
     * Read from the current configuration on every access, so it follows rotation without being
     * stored.
     */
    private val landscape get() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    private val conn = object : ServiceConnection {
        // The listener is wrapped in runOnUiThread so view updates run on the main thread whatever
        // thread the engine calls from; the current state is rendered at once rather than waiting
        // for the next update, and the button is synced with the service's running flag.
        override fun onServiceConnected(n: ComponentName, b: IBinder) {
            service = (b as GuideService.LocalBinder).service
            service?.engine?.listener = { s -> runOnUiThread { render(s) } }
            service?.engine?.state?.let { render(it) }
            btn.active = GuideService.running
        }
        // Only the service reference is dropped; bound stays true, so onStop still calls
        // unbindService.
        override fun onServiceDisconnected(n: ComponentName) { service = null }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        Edge.apply(this)
        prefs = Prefs(this)

        val root = findViewById<View>(R.id.root)
        root.background = ru.renlenor.app.ui.BrushedMetalDrawable()
        radar = findViewById(R.id.radar)
        speed = findViewById(R.id.speed)
        btn = findViewById(R.id.btnStart)
        camTitle = findViewById(R.id.camTitle)
        camSub = findViewById(R.id.camSub)
        camDist = findViewById(R.id.camDist)
        camCol = findViewById(R.id.camCol)
        gpsText = findViewById(R.id.gpsText)
        gpsDot = findViewById(R.id.gpsDot)
        humorText = findViewById(R.id.humorText)
        val bannerBox = findViewById<android.widget.FrameLayout>(R.id.roadBannerBox)
        roadBanner = ru.renlenor.app.ui.RoadBanner(this, bannerBox)
        debug = findViewById(R.id.debug)
        tgBar = findViewById(R.id.tgBar)
        card = findViewById(R.id.card)
        navUpdate = findViewById(R.id.navUpdate)

        // Width and height are zero before the first layout, which fitSizes ignores, so sizing
        // waits for root.post.
        cardIdle(getString(R.string.not_started))
        debug.visibility = View.GONE
        root.post { fitSizes(root.width, root.height) }

        // The choice follows GuideService.running, not btn.active, so a service started earlier is
        // stopped by the first tap.
        btn.setOnClickListener { if (GuideService.running) stopGuide() else startGuide() }
        findViewById<View>(R.id.navSettings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java)) }
        findViewById<View>(R.id.navUpdate).setOnClickListener {
            // The manual extra set to true separates this launch from the one in startGuide, which
            // passes no extras.
            startActivity(Intent(this, UpdateActivity::class.java).putExtra("manual", true)) }

        speed.update(0, Palette.cyan)
        maybePulseUpdate()
        setupNewVersionButton()
    }

    /** Кнопка «Новая версия» вместо заголовка, если есть обновление.
     *  По тапу открывается окно новой версии. */
    private fun setupNewVersionButton() {
        // Returns early when the layout has no btnNewVersion; titleText is used through a
        // null-safe call.
        val btn = findViewById<View>(R.id.btnNewVersion) ?: return
        val title = findViewById<View>(R.id.titleText)
        if (RemoteConfig.newVersionAvailable()) {
            title?.visibility = View.GONE
            btn.visibility = View.VISIBLE
            btn.setOnClickListener {
                startActivity(Intent(this, NewVersionActivity::class.java))
            }
            // лёгкое масштабное «дыхание»
            val sx = ObjectAnimator.ofFloat(btn, View.SCALE_X, 1f, 1.03f).apply {
                repeatCount = android.animation.ObjectAnimator.INFINITE
                repeatMode = android.animation.ObjectAnimator.REVERSE
            }
            val sy = ObjectAnimator.ofFloat(btn, View.SCALE_Y, 1f, 1.03f).apply {
                repeatCount = android.animation.ObjectAnimator.INFINITE
                repeatMode = android.animation.ObjectAnimator.REVERSE
            }
            android.animation.AnimatorSet().apply {
                playTogether(sx, sy); duration = 1100
                interpolator = android.view.animation.AccelerateDecelerateInterpolator()
                start()
            }
        } else {
            btn.visibility = View.GONE
            title?.visibility = View.VISIBLE
        }
    }

    /** Двойной тап «Назад» в пределах 2 с — выход из приложения (иначе — тост). */
    private var lastBackAt = 0L
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Example: presses at 0 ms and 1500 ms exit. Presses at 0 ms and 2500 ms show the toast
        // again and restart the 2000 ms window from the second press.
        val now = System.currentTimeMillis()
        if (now - lastBackAt < 2000) {
            super.onBackPressed()
        } else {
            lastBackAt = now
            Toast.makeText(this, "Нажмите «Назад» ещё раз, чтобы выйти",
                Toast.LENGTH_SHORT).show()
        }
    }

    /** Приглашение в Telegram после остановки; полоса сокращается за интервал из конфига,
     *  тап по карточке открывает ссылку из конфига. */
    private fun showTelegramAfterStop() {
        // Nothing happens when config hides Telegram. Otherwise the card becomes tappable, and a
        // tap hides the invite before opening the config link. The bar shrinks from full width to
        // zero around its left pivot over tgStopSeconds; for example, 10 gives a 10000 ms linear
        // animation.
        if (!RemoteConfig.telegramVisible()) return
        tgShowing = true
        cardIdle(getString(R.string.main_tg_after_stop))
        camTitle.text = getString(R.string.main_tg_after_stop)
        camTitle.typeface = android.graphics.Typeface.DEFAULT
        camTitle.setTextColor(Palette.orange)
        card.setOnClickListener { hideTelegramInvite(); openUrl(RemoteConfig.telegramUrl) }
        tgBar.visibility = View.VISIBLE
        tgBar.pivotX = 0f
        tgBar.scaleX = 1f
        tgAnim?.cancel()
        tgAnim = android.animation.ValueAnimator.ofFloat(1f, 0f).apply {
            duration = RemoteConfig.tgStopSeconds * 1000L
            interpolator = android.view.animation.LinearInterpolator()
            addUpdateListener { tgBar.scaleX = it.animatedValue as Float }
            addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(a: android.animation.Animator) {
                    // Android also calls onAnimationEnd after cancel(). hideTelegramInvite clears
                    // tgShowing before cancelling, so a manual hide does not reset the card a
                    // second time here.
                    if (tgShowing) { hideTelegramInvite(); cardIdle(getString(R.string.not_started)) }
                }
            })
            start()
        }
    }

    /** Итог пройденного времени после старта, с сокращающейся полосой. */
    private fun showStatsAfterStart() {
        // The pending flag is consumed first. The method then stops for drives under 60 s, while
        // the invite is shown, or when config gives a non-positive duration. For example, 45 s
        // shows nothing, while 600 s with driveStatsSec 8 shows an 8000 ms bar.
        statsPending = false
        val secs = prefs.driveSeconds
        val totalSec = RemoteConfig.driveStatsSec
        if (secs < 60 || tgShowing || totalSec <= 0) return
        statsShowing = true
        // cardIdle hides tgBar because tgShowing is false here; the bar is made visible again
        // below.
        cardIdle("")  // очистим карточку
        // Две строки: заголовок и итог времени.
        camTitle.maxLines = 2
        camTitle.typeface = android.graphics.Typeface.DEFAULT
        val head = getString(R.string.main_drive_total)
        val body = ru.renlenor.app.core.DriveTime.format(secs)
        val span = android.text.SpannableString("$head\n$body")
        // Only the body after the newline is coloured: for a 10-character head the span starts at
        // index 11 and runs to the end of the text.
        span.setSpan(android.text.style.ForegroundColorSpan(Palette.orange),
            head.length + 1, span.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        camTitle.text = span
        camTitle.setTextColor(Palette.text)
        tgBar.visibility = View.VISIBLE
        tgBar.pivotX = 0f
        tgBar.scaleX = 1f
        statsAnim?.cancel()
        statsAnim = android.animation.ValueAnimator.ofFloat(1f, 0f).apply {
            duration = totalSec * 1000L
            interpolator = android.view.animation.LinearInterpolator()
            addUpdateListener { tgBar.scaleX = it.animatedValue as Float }
            addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(a: android.animation.Animator) {
                    // When the countdown finishes with the summary still up, the card returns to
                    // clear-ahead if guiding is active. hideStats clears statsShowing before
                    // cancel, so hides from render or stopGuide skip this branch.
                    if (statsShowing) {
                        hideStats()
                        if (btn.active) cardActive(getString(R.string.clear_ahead), null, "")
                    }
                }
            })
            start()
        }
    }
    private fun hideStats() {
        // A no-op unless the summary is shown. It restores the single-line medium-weight title
        // used by the other card states.
        if (!statsShowing) return
        statsShowing = false
        statsAnim?.cancel(); statsAnim = null
        camTitle.maxLines = 1
        camTitle.typeface = android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL)
        camTitle.setTextColor(Palette.text)
        tgBar.visibility = View.GONE
    }

    /** Убрать приглашение в Telegram. */
    private fun hideTelegramInvite() {
        // The flag is cleared before cancel so the animator's end callback does nothing. The
        // card's tap action is removed so later card states are not clickable.
        tgShowing = false
        camTitle.typeface = android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL)
        tgAnim?.cancel(); tgAnim = null
        tgBar.visibility = View.GONE
        card.setOnClickListener(null)
        card.isClickable = false
    }

    private fun openUrl(url: String) {
        // Any exception from startActivity or Uri.parse, such as no activity able to view the URI,
        // is swallowed.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) { /* нет браузера/кривой URL — молча */ }
    }

    /** «Обновить» в навигации несколько раз плавно загорается красным, если база
     *  не обновлялась дольше H часов (H и число пульсов — из конфига). */
    private fun maybePulseUpdate() {
        // Runs only when both config values are positive, a database is installed, and the last
        // update is at least hours old; with 24 hours the threshold is 86,400,000 ms.
        val hours = RemoteConfig.pulseHours
        val pulseSec = RemoteConfig.pulseTimes
        if (hours <= 0 || pulseSec <= 0) return
        if (prefs.dbCount <= 0) return
        val elapsed = System.currentTimeMillis() - prefs.lastDbUpdate
        if (elapsed < hours * 3600_000L) return
        val idle = getColor(R.color.text2)
        val red = Palette.red
        val eval = android.animation.ArgbEvaluator()
        // pulseSec is both the animator's end value and its length in seconds, so each whole unit
        // of animatedValue lasts one second and makes one pulse: 3 gives three pulses over 3000
        // ms.
        val dur = pulseSec * 1000L
        // пульс стартует с небольшой задержкой
        val initialDelay = 900L
        navUpdate.postDelayed({
        val pulse = android.animation.ValueAnimator.ofFloat(0f, pulseSec.toFloat()).apply {
            duration = dur
            interpolator = android.view.animation.LinearInterpolator()
            addUpdateListener {
                // The fractional part is the phase within the current pulse. t is 0 at s = 0, 1 at
                // s = 0.5 and 0 again at s = 1, blending the text from idle to red and the glow
                // radius from 0 to 14 px.
                val s = (it.animatedValue as Float) % 1f
                // гладкий колокол 0→1→0 за один цикл
                val t = 0.5f - 0.5f * kotlin.math.cos((2f * Math.PI * s).toFloat())
                navUpdate.setTextColor(eval.evaluate(t, idle, red) as Int)
                navUpdate.setShadowLayer(14f * t, 0f, 0f, red)
            }
            addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(a: android.animation.Animator) {
                    // On end, the idle colour returns and the glow is removed, whatever phase the
                    // last frame reached.
                    navUpdate.setTextColor(idle)
                    navUpdate.setShadowLayer(0f, 0f, 0f, 0)
                }
            })
        }
        pulse.start()
        }, initialDelay)
    }

    /** Размеры радара, шкалы скорости и кнопки и масштаб шрифтов под размер экрана. */
    private fun fitSizes(w: Int, h: Int) {
        // Zero means layout has not happened yet; the call is then skipped.
        if (w == 0 || h == 0) return
        if (!landscape) {
            // портрет: радар по самой тесной стороне (ширина×0,84 или высота×0,44)
            val rad = minOf(w * 0.84f, h * 0.44f).roundToInt()
            setSize(radar, rad)
            val sp = (rad * 0.30f).roundToInt()
            setSize(speed, sp)
            speed.translationX = sp * 0.22f
            speed.translationY = -sp * 0.12f
            setSize(btn, minOf(rad * 0.36f, h * 0.15f).roundToInt())
        } else {
            // альбом: радар по меньшей из долей ширины и высоты
            val rad = minOf(w * 0.45f, h * 0.80f).roundToInt()
            setSize(radar, rad)
            val sp = (rad * 0.34f).roundToInt()
            setSize(speed, sp)
            setSize(btn, minOf(rad * 0.42f, h * 0.30f).roundToInt())
        }

        val dpX = w / resources.displayMetrics.density
        val dpY = h / resources.displayMetrics.density
        // The screen size in dp is compared with a 360×700 dp reference, using height against 360
        // dp only in landscape, and clamped to 0.7–1.5. At density 2.75, 1080×2200 px is 392.7×800
        // dp, giving min(1.09, 1.14) ≈ 1.09, so the title becomes about 18.5 sp.
        val k = if (landscape) (dpY / 360f).coerceIn(0.7f, 1.5f)
                else minOf(dpX / 360f, dpY / 700f).coerceIn(0.7f, 1.5f)
        fontK = k
        camTitle.textSize = 17f * k
        camDist.textSize = 26f * k
        gpsText.textSize = 12f * k
        humorText.textSize = 12f * k
        findViewById<TextView>(R.id.navSettings).textSize = 11f * k
        findViewById<TextView>(R.id.navUpdate).textSize = 11f * k
        // нижняя полоса растёт вместе со шрифтом
        val bar = findViewById<View>(R.id.bottomBar)
        val lp = bar.layoutParams
        // Example: 44 × 2.75 × 1.09 ≈ 132 px.
        lp.height = (44f * resources.displayMetrics.density * k).roundToInt()
        bar.layoutParams = lp
    }

    private fun cardIdle(text: String) {
        // Centres the card, shows the text in upper case and hides the limit, the distance and its
        // column. tgBar is hidden here only when no invite is running, so idle updates do not cut
        // the invite's countdown short.
        camCol.gravity = Gravity.CENTER
        camTitle.gravity = Gravity.CENTER
        // принудительно центрируем заголовок
        (camTitle.layoutParams as? LinearLayout.LayoutParams)?.let { lp ->
            if (lp.width != -1) { lp.width = -1; lp.gravity = Gravity.CENTER_HORIZONTAL; camTitle.layoutParams = lp }
        }
        camTitle.text = text.uppercase()               // заглушки — заглавными
        camTitle.setTextColor(Palette.text)
        if (!tgShowing) tgBar.visibility = View.GONE
        camSub.text = ""
        camSub.visibility = View.GONE                  // лимита в тихой карточке быть не может
        camDist.text = ""
        camDist.visibility = View.GONE
        findViewById<View>(R.id.distCol).visibility = View.GONE
    }

    private fun cardActive(title: String, limit: Int?, dist: String) {
        // With no limit and an empty distance the card is centred like the idle one; otherwise it
        // is start-aligned. A null limit hides the badge, a positive limit shows its number, and
        // zero or below shows "?".
        val noDetails = limit == null && dist.isEmpty()
        camCol.gravity = if (noDetails) Gravity.CENTER else Gravity.START or Gravity.CENTER_VERTICAL
        camTitle.gravity = if (noDetails) Gravity.CENTER else Gravity.START
        (camTitle.layoutParams as? LinearLayout.LayoutParams)?.let { lp -> if (lp.width != -1) { lp.width = -1; camTitle.layoutParams = lp } }
        camTitle.text = title
        camTitle.setTextColor(Palette.text)        // название не красим
        if (limit == null) {
            camSub.visibility = View.GONE           // лимита нет — табличку не показываем
            camSub.text = ""
        } else {
            camSub.visibility = View.VISIBLE
            camSub.text = if (limit > 0) limit.toString() else "?"
            val dp = resources.displayMetrics.density
            // Badge text follows the badge's layout height in dp: a 40 dp box gives 17.6 sp for
            // limits below 100 and 13.6 sp for 100 and above.
            val boxDp = camSub.layoutParams.height / dp
            camSub.textSize = boxDp * (if (limit >= 100) 0.34f else 0.44f)
        }
        // расстояние; пустое — колонку прячем
        camDist.text = dist
        camDist.visibility = if (dist.isEmpty()) View.GONE else View.VISIBLE
        // The distance column's visibility is copied from camDist so the whole column disappears
        // with an empty distance.
        findViewById<View>(R.id.distCol).visibility = camDist.visibility
    }

    /**
     * Makes the view square with the given pixel side and reassigns the params so the change takes
     * effect.
     */
    private fun setSize(v: View, px: Int) {
        val lp = v.layoutParams
        lp.width = px
        lp.height = px
        v.layoutParams = lp
    }

    private fun startGuide() {
        // When a step cannot finish at once, this call ends and startGuide runs again later: after
        // the built-in database install, or from onRequestPermissionsResult once location is
        // granted.
        hideTelegramInvite()
        if (prefs.dbCount <= 0) {
            // Базы нет — ставим встроенную в потоке, затем повторяем старт.
            cardIdle("Устанавливаю встроенную базу…")
            // The button is disabled while the worker thread installs the database, so a second
            // tap cannot start another install.
            btn.isEnabled = false
            Thread {
                val got = DbUpdater.ensureDb(this)
                runOnUiThread {
                    btn.isEnabled = true
                    // A finishing activity is left untouched. Otherwise success restarts the
                    // guide, and failure restores the idle card and opens the update screen.
                    if (isFinishing) return@runOnUiThread
                    if (got) startGuide()
                    else { cardIdle(getString(R.string.not_started))
                        startActivity(Intent(this, UpdateActivity::class.java)) }
                }
            }.start(); return
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is handled in onRequestPermissionsResult, which restarts this method
            // on a grant.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
            return
        }
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            // Code 2 has no handler; guiding starts whether or not notifications are allowed.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 2)
            // старт не блокируем
        }
        GuideService.start(this)
        btn.active = true
        // The card shows no-GPS until render arrives with a fix, which then decides whether to
        // show the summary.
        statsPending = true                       // после фикса и без камеры — показать итог пути
        cardIdle(getString(R.string.no_gps))
        applyKeepScreen(true)
        bindGuide()
    }

    private fun stopGuide() {
        // The summary flags are cleared first so no later render can show it. Radar, speed and GPS
        // are then reset to idle, and the Telegram invite, when config enables it, replaces the
        // not-started text.
        statsPending = false
        hideStats()
        roadBanner.onStopGuide()
        GuideService.stop(this)
        btn.active = false
        applyKeepScreen(false)
        cardIdle(getString(R.string.not_started))
        radar.idle = true // стоп — радар в простой, цели сброшены
        radar.update(emptyList(), null, false, false)
        speed.update(0, Palette.cyan)
        setGps(false, "GPS")
        showTelegramAfterStop()
    }

    private fun bindGuide() {
        // Guarded by bound so repeated starts or onStart calls bind only once until onStop
        // unbinds.
        if (bound) return
        bindService(Intent(this, GuideService::class.java), conn, Context.BIND_AUTO_CREATE)
        bound = true
    }

    override fun onStart() {
        super.onStart()
        // Refreshed on each start, so a humour setting changed elsewhere shows on return.
        humorText.text = if (prefs.humor) "ЮМОР: ВКЛ" else "ЮМОР: ВЫКЛ"
        humorText.setTextColor(if (prefs.humor) Palette.green else getColor(R.color.text2))
        humorText.setShadowLayer(if (prefs.humor) 10f else 0f, 0f, 0f, Palette.green)
        // The screen rebinds only to a running service; keep-screen and the button follow the same
        // flag. The new-version check may open another activity on top.
        if (GuideService.running) bindGuide()
        applyKeepScreen(GuideService.running)    // экран не гаснет только во время слежения
        btn.active = GuideService.running
        maybeShowNewVersion()
        maybeShowVoiceHint()
        roadBanner.onStart()
    }

    /** Окно «Голос можно сменить» — показывается один раз, когда база уже есть
     *  или её установка пропущена. */
    private fun maybeShowVoiceHint() {
        // Shown at most once. The flag is saved before the dialog is built, so the hint counts as
        // shown even if the activity finishes before display. It also waits until a database
        // exists or seeding was skipped.
        if (prefs.voiceHintShown) return
        if (prefs.dbCount <= 0 && !prefs.seededSkipped) return

        prefs.voiceHintShown = true

        val dp = resources.displayMetrics.density
        val ctx = this
        val dialog = Dialog(ctx)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // Корневой контейнер
        val root = android.widget.FrameLayout(ctx)

        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(Palette.card)
                cornerRadius = (20 * dp).roundToInt().toFloat()
                setStroke((1 * dp).roundToInt(), 0x33FFFFFF)
            }
            setPadding(
                (22 * dp).roundToInt(), (22 * dp).roundToInt(),
                (22 * dp).roundToInt(), (0 * dp).roundToInt()
            )
        }

        // Заголовок
        val title = TextView(ctx).apply {
            text = "Голос можно сменить"
            setTextColor(Palette.text)
            textSize = 19f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            // The 28 dp end padding keeps the title clear of the ✕ button laid over the card's
            // top-end corner.
            setPadding(0, 0, (28 * dp).roundToInt(), 0)
        }

        // Текст
        val voiceNames = mapOf("p" to "Подруга", "w" to "Нервная жена", "m" to "Строгий муж")
        // An unknown voicePack shows the first name as active, yet the filter then lists all three
        // entries as others. With "w" it lists the "p" and "m" names joined by " и ".
        val active = voiceNames[prefs.voicePack] ?: "Подруга"
        val others = voiceNames.entries.filter { it.key != prefs.voicePack }.map { it.value }
        val body = TextView(ctx).apply {
            text = "Сейчас с вами едет «$active». В настройках есть ещё ${others.joinToString(" и ") { "«$it»" }}. Выберите, с кем веселее."
            setTextColor(Palette.text2)
            textSize = 15f
            setLineSpacing(0f, 1.15f)
            setPadding(0, (10 * dp).roundToInt(), 0, (18 * dp).roundToInt())
        }

        // Кнопка «Хорошо»
        val btnOk = TextView(ctx).apply {
            text = "ХОРОШО"
            gravity = Gravity.CENTER
            setTextColor(0xFF111111.toInt())
            textSize = 16f
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            background = GradientDrawable().apply {
                setColor(Palette.orange)
                cornerRadius = (14 * dp).roundToInt().toFloat()
            }
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (50 * dp).roundToInt()
            )
            setOnClickListener { dialog.dismiss() }
        }

        // Полоска обратного отсчёта
        val barTrack = android.widget.FrameLayout(ctx).apply {
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (4 * dp).roundToInt()
            ).apply { topMargin = (18 * dp).roundToInt() }
            layoutParams = lp
            background = GradientDrawable().apply {
                setColor(0x22FFFFFF)
                cornerRadius = (2 * dp).roundToInt().toFloat()
            }
        }

        val barFill = View(ctx).apply {
            background = GradientDrawable().apply {
                setColor(Palette.orange)
                cornerRadius = (2 * dp).roundToInt().toFloat()
            }
            layoutParams = android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT
            )
        }
        barTrack.addView(barFill)

        card.addView(title)
        card.addView(body)
        card.addView(btnOk)
        card.addView(barTrack)

        // Отступ снизу
        val gap = View(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(1, (16 * dp).roundToInt())
        }
        card.addView(gap)

        // Кнопка закрыть (×)
        val closeBtn = TextView(ctx).apply {
            text = "✕"
            setTextColor(Palette.text2)
            textSize = 16f
            gravity = Gravity.CENTER
            layoutParams = android.widget.FrameLayout.LayoutParams(
                (44 * dp).roundToInt(), (44 * dp).roundToInt(),
                Gravity.END or Gravity.TOP
            )
            setOnClickListener { dialog.dismiss() }
        }

        root.addView(card, android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
            android.widget.FrameLayout.LayoutParams.WRAP_CONTENT
        ))
        root.addView(closeBtn)

        dialog.setContentView(root)

        // Размер диалога: 90% ширины экрана, но не больше 340dp
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val dm = resources.displayMetrics
            // Example: at density 2.75 and 1080 px width, min(935, 972) gives a 935 px wide
            // dialog.
            val w = minOf(
                (340 * dp).roundToInt(),
                (dm.widthPixels * 0.9f).roundToInt()
            )
            setLayout(w, LinearLayout.LayoutParams.WRAP_CONTENT)
            setDimAmount(0.6f)
        }

        // Обратный отсчёт 15 секунд
        val countdownSecs = 15
        // The fill shrinks from full width to zero around its left edge over 15000 ms; when the
        // animation ends, the dialog is dismissed if still showing.
        val animator = android.animation.ValueAnimator.ofFloat(1f, 0f).apply {
            duration = countdownSecs * 1000L
            interpolator = android.view.animation.LinearInterpolator()
            addUpdateListener { anim ->
                val progress = anim.animatedValue as Float
                barFill.scaleX = progress
                barFill.pivotX = 0f
            }
            addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(a: android.animation.Animator) {
                    if (dialog.isShowing && !isFinishing) dialog.dismiss()
                }
            })
        }

        // Dismissal by a button or by ✕ cancels the countdown; the end callback that follows finds
        // the dialog no longer showing.
        dialog.setOnDismissListener { animator.cancel() }
        dialog.setOnShowListener {
            barFill.pivotX = 0f
            animator.start()
        }

        if (!isFinishing) dialog.show()
    }

    /** Окно новой версии: есть обновление и прошло H часов (из конфига)
     *  с прошлого показа. */
    private fun maybeShowNewVersion() {
        // Requires an available update and a positive interval. With 12 hours the window opens at
        // most once per 43,200,000 ms, and the time is saved before the activity starts.
        if (!RemoteConfig.newVersionAvailable()) return
        val hours = RemoteConfig.newVersionHours
        if (hours <= 0) return
        val now = System.currentTimeMillis()
        if (now - prefs.newVersionShownAt >= hours * 3600_000L) {
            prefs.newVersionShownAt = System.currentTimeMillis()
            startActivity(Intent(this, NewVersionActivity::class.java))
        }
    }

    override fun onStop() {
        super.onStop()
        roadBanner.onStop()
        if (bound) {
            // The listener is cleared before unbinding so the engine stops calling render for a
            // stopped screen.
            service?.engine?.listener = null
            unbindService(conn); bound = false
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only code 1, for location, is acted on. A grant retries startGuide; a denial or empty
        // result shows a dialog whose positive button opens this app's details page in system
        // settings.
        if (requestCode == 1) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) startGuide()
            else AlertDialog.Builder(this)
                .setMessage(R.string.perm_needed)
                .setPositiveButton(R.string.perm_settings) {
                        _, _ -> startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:$packageName"))) }
                .setNegativeButton(android.R.string.cancel, null).show()
        }
    }

    private fun applyKeepScreen(on: Boolean) {
        // The flag is set only when guiding and allowed in prefs; every other case clears it.
        if (on && prefs.keepScreenOn) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun render(s: GuideEngine.State) {
        radar.idle = false
        radar.update(s.targets, s.ahead, s.hasFix, s.alarm)

        // A camera goes on the card only when the engine sets cardOn. The speed is then coloured
        // against the limit plus overCorr: limit 60 with overCorr 10 colours against 70, while a
        // limit of 0 stays 0.
        val act = if (s.cardOn) s.ahead else null
        var lim = if (act != null) s.limit else 0
        val v = s.speedKmh
        // Поправка водителя (коррекция спидометра) — сверх разрешённой скорости.
        if (lim > 0) lim += prefs.overCorr
        speed.update(v, Palette.speedColor(v, lim))

        // индикатор GPS
        if (!s.hasFix) setGps(false, getString(R.string.no_gps))
        else setGps(true, "GPS")

        // Итог пути прячем, когда появилась камера или пропал фикс.
        if (statsShowing && (act != null || !s.hasFix)) hideStats()
        // Первый фикс без камеры впереди — показать итог пути.
        if (statsPending && s.hasFix) {
            statsPending = false
            if (act == null) showStatsAfterStart()
        }
        if (act != null) {
            // название · лимит · метры; красный при тревоге
            cardActive(act.cam.typeName(), act.cam.limit,
                "${((act.dist / 10).roundToInt() * 10)} м")
            camDist.setTextColor(if (s.alarm) Palette.red else Palette.orange)
        } else if (s.hasFix) {
            if (!statsShowing) cardActive(getString(R.string.clear_ahead), null, "")
            // иначе итог пути остаётся на карточке до конца отсчёта
        } else {
            cardIdle(getString(R.string.no_gps))
        }
        // The banner is told whether the card is busy with a camera or the summary, and whether
        // there is a fix.
        roadBanner.onState(act != null || statsShowing, s.hasFix)
    }

    private fun setGps(ok: Boolean, text: String) {
        // A GradientDrawable background is recoloured in place, keeping its shape. setColor
        // returns Unit, so the elvis branch runs only when the cast fails.
        gpsText.text = text
        (gpsDot.background as? GradientDrawable)?.setColor(if (ok) Palette.green else Palette.text3)
            ?: gpsDot.setBackgroundColor(if (ok) Palette.green else Palette.text3)
    }
}
