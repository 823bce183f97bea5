package ru.renlenor.app.ui

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

import ru.renlenor.app.core.RemoteConfig
import ru.renlenor.app.engine.GuideService

/** Баннер РСЯ в отведённом слоте. Показывается, только когда антирадар запущен,
 * впереди чисто и выдержаны паузы из RemoteConfig; обновляется раз в REFRESH_MS. */
class RoadBanner(private val act: Activity, private val box: FrameLayout) {

    private val TAG = "RoadBanner"
    private var view: BannerAdView? = null
    private val REFRESH_MS = 60_000L
    private var loaded = false
    private var loadedAt = 0L
    private var loading = false
    private var pending: BannerAdView? = null   // объект в процессе загрузки
    private var failedAt = 0L                   // последний сбой — повтор не раньше чем через минуту
    private var camGoneAt = 0L
    private var clear = false           // впереди чисто: GPS есть, цели нет
    private var lastReason: String? = "init"
    // есть ли сейчас цель; её исчезновение запускает паузу
    private var camPresent = false

    private val handler = Handler(Looper.getMainLooper())
    // опрос условий раз в секунду
    private val tick = object : Runnable {
        // Reposts itself every second until removeCallbacks.
        override fun run() { evaluate(); handler.postDelayed(this, 1000) }
    }

    /** Запустить опрос условий. */
    fun onStart() { handler.removeCallbacks(tick); handler.post(tick) }

    /** Убрать баннер, остановить опрос. */
    fun onStop() { handler.removeCallbacks(tick); hide() }

    /** Новое состояние полосы «Впереди»: есть ли цель и GPS. */
    fun onState(hasTarget: Boolean, hasFix: Boolean) {
        val now = System.currentTimeMillis()
        if (hasTarget) {
            if (!camPresent) camPresent = true      // цель есть — мы НЕ в пустом поле
            clear = false
            // при цели баннер убираем сразу
            hide()
            return
        }
        // The pause timer starts only when a target goes away, not on every empty update.
        if (camPresent) { camPresent = false; camGoneAt = now }   // цель ушла — новая пауза
        clear = hasFix                              // «чисто» только при наличии GPS
        if (!hasFix) hide()                         // без GPS баннер не показываем
    }

    /** Антирадар остановлен: сбросить состояние и убрать баннер. */
    fun onStopGuide() {
        camPresent = false
        camGoneAt = 0L
        clear = false
        hide()
    }

    /** Почему баннер сейчас НЕ должен быть (null = все условия выполнены). Причина
     * пишется в лог при каждой смене. */
    private fun blockReason(): String? {
        if (!RemoteConfig.roadBannerAllowed())
            return "выключен (сервер road_banner_on=${RemoteConfig.roadBannerOn})"
        if (!GuideService.running || GuideService.startedAt == 0L)
            return "антирадар не запущен"
        if (!clear)
            return "карточка не «впереди чисто» (нет GPS или есть цель)"
        val now = System.currentTimeMillis()
        if (now - GuideService.startedAt < RemoteConfig.roadBannerDelayMin * 60_000L)
            return "задержка после СТАРТ ${RemoteConfig.roadBannerDelayMin} мин"
        // camGoneAt = 0 means no target has left since start or reset, so there is no pause.
        if (camGoneAt != 0L && now - camGoneAt < RemoteConfig.roadBannerClearSec * 1000L)
            return "пауза после камеры ${RemoteConfig.roadBannerClearSec} с"
        // failedAt also covers a banner that did not fit, so neither case re-requests more than
        // once a minute.
        if (failedAt != 0L && now - failedAt < 60_000L)
            return "реклама не пришла, повтор через минуту"
        return null
    }
    private fun allowedNow() = blockReason() == null

    /** Если условия не выполнены — прячем баннер; иначе грузим новый, когда
     * загруженного нет или он старше REFRESH_MS. */
    private fun evaluate() {
        if (act.isFinishing) return
        val reason = blockReason()
        if (reason != lastReason) {
            lastReason = reason
            Log.i(TAG, reason ?: "условия выполнены — запрашиваю баннер")
        }
        // Hides only when something is shown or loading, so the slot isn't cleared every tick.
        if (reason != null) { if (loaded || loading) hide(); return } // условия не выполнены — убрать
        // уже грузится или загружен недавно — ничего не делаем
        if (loading) return
        // A loaded banner stays until REFRESH_MS passes. Then a new one loads behind it and
        // replaces it.
        if (loaded && System.currentTimeMillis() - loadedAt < REFRESH_MS) return
        load()
    }

    /** Подбирает inline-размер по ширине и высоте слота (в dp) и грузит новый баннер.
     * Если баннер не влезает по высоте — не показываем. */
    private fun load() {
        val density = act.resources.displayMetrics.density
        // Slot size converted from pixels to dp.
        val wDp = (box.width / density).toInt()
        val hDp = (box.height / density).toInt()
        // An unmeasured slot (0×0 before layout) leaves failedAt alone, so the next tick tries
        // again.
        if (wDp < 100 || hDp < 50) { Log.i(TAG, "слот не измерен/мал: ${wDp}x${hDp} dp"); return }
        try {
            val size = BannerAdSize.inline(act, wDp, hDp)
            Log.i(TAG, "слот ${wDp}x${hDp} dp, inline-баннер до ${size.width}x${size.height} dp")
            if (size.height > hDp) {
                Log.i(TAG, "не влезает по высоте — не показываю")
                failedAt = System.currentTimeMillis()   // чтобы не спамить запросами
                return
            }
            val v = BannerAdView(act)
            v.setAdSize(size)
            v.setBannerAdEventListener(object : BannerAdEventListener {
                override fun onAdLoaded() {
                    Log.i(TAG, "баннер загружен")
                    loading = false
                    // ответ на устаревший запрос — убрать только этот объект
                    if (pending != v) { try { box.removeView(v); v.destroy() } catch (e: Throwable) {} ; return }
                    pending = null
                    // условия перестали выполняться, пока шла загрузка — не показываем
                    if (!allowedNow()) { try { box.removeView(v); v.destroy() } catch (e: Throwable) {} ; hide(); return }
                    val old = view; view = v; v.visibility = View.VISIBLE   // новый баннер видим, старый убираем
                    if (old != null) { try { box.removeView(old); old.destroy() } catch (e: Throwable) {} }
                    loaded = true; loadedAt = System.currentTimeMillis()
                    box.visibility = View.VISIBLE
                }
                override fun onAdFailedToLoad(error: AdRequestError) {
                    Log.i(TAG, "ошибка загрузки: ${error.code} ${error.description}")
                    loading = false
                    if (pending == v) pending = null
                    try { box.removeView(v); v.destroy() } catch (e: Throwable) {}
                    failedAt = System.currentTimeMillis()
                    hide()
                }
                override fun onImpression(data: ImpressionData?) {}
                override fun onAdClicked() {}
            })
            // добавляем невидимым до загрузки
            v.setVisibility(View.INVISIBLE)
            box.addView(v, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            // Until onAdLoaded, view still holds the banner on screen, so old and new are tracked
            // apart.
            pending = v         // теперь ЭТО — новый объект; прежний (view) ещё на экране
            loading = true
            v.loadAd(AdRequest.Builder("YOUR_AD_UNIT_ID").build())
        } catch (e: Throwable) {
            loading = false
            failedAt = System.currentTimeMillis()
            hide()
        }
    }

    private fun hide() {
        box.visibility = View.INVISIBLE
        // убрать и уничтожить показанный и загружаемый объекты
        val banners = listOfNotNull(view, pending)
        // Fields reset before removal, so callbacks arriving later see pending != v and discard
        // their view.
        view = null; pending = null; loaded = false; loading = false; loadedAt = 0L
        for (old in banners) try { box.removeView(old); old.destroy() } catch (e: Throwable) {}
        // очистить слот полностью
        try { box.removeAllViews() } catch (e: Throwable) {}
    }
}
