/*
 * Runs a foreground service that feeds location fixes into GuideEngine and keeps an ongoing
 * notification current. The fixes come either from the fused location provider or from a simulated
 * northbound drive. ACTION_START reaches onStartCommand, which calls startGuide. That promotes the
 * service to the foreground, starts the engine and the fix source, and schedules the GPS watchdog
 * and the drive-time ticker. Every callback and runnable runs on the main-looper handler h and
 * checks running first. stopGuide clears h, removes location updates and stops the engine, then
 * stops the service after a delay, and onDestroy releases voice and db.
 */
package ru.renlenor.app.engine

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import ru.renlenor.app.MainActivity
import ru.renlenor.app.R
import ru.renlenor.app.core.Prefs
import ru.renlenor.app.data.CamDb
import ru.renlenor.app.data.Geo
import ru.renlenor.app.data.Target

/**
 * Foreground-сервис: добывает GPS и кормит GuideEngine на протяжении всей поездки,
 * пока приложение свёрнуто, экран погашен или пользователь сидит в другом приложении.
 */
class GuideService : Service() {

    companion object {
        const val CH_ID = "guide"
        const val NOTIF_ID = 1
        const val ACTION_START = "ru.renlenor.START"
        const val ACTION_STOP = "ru.renlenor.STOP"

        /**
         * Set in onCreate and cleared in onDestroy, so it is non-null only while the service
         * object exists.
         */
        @Volatile var instance: GuideService? = null
            private set
        /**
         * Guards startGuide against a second start. Every scheduled runnable checks it first, so
         * queued posts end once stopGuide clears it.
         */
        @Volatile var running = false
            private set
        @Volatile var startedAt = 0L
            private set

        fun start(ctx: Context) {
            // startForegroundService obliges the service to call startForeground soon after.
            // startGuide does this for every action other than ACTION_STOP.
            ctx.startForegroundService(Intent(ctx, GuideService::class.java).setAction(ACTION_START))
        }
        fun stop(ctx: Context) {
            // If the service is not running, this creates it only for stopGuide to call stopSelf
            // at once.
            ctx.startService(Intent(ctx, GuideService::class.java).setAction(ACTION_STOP))
        }
    }

    inner class LocalBinder : Binder() { val service get() = this@GuideService }
    private val binder = LocalBinder()

    lateinit var engine: GuideEngine
        private set
    private lateinit var prefs: Prefs
    private lateinit var db: CamDb
    private lateinit var voice: Voice

    private val h = Handler(Looper.getMainLooper())
    private var fused: FusedLocationProviderClient? = null
    private var demo = false
    private var lastNotif = 0L

    // локальный счётчик времени в пути — пишем в prefs раз в минуту
    private var driveMark = 0L
    private val driveTicker = object : Runnable {
        override fun run() {
            if (!running) return
            flushDrive()
            h.postDelayed(this, 60_000L)
        }
    }
    /**
     * Adds whole seconds elapsed since driveMark, then moves the mark to now. Example: a mark at
     * 100000 ms and now at 161500 ms adds 61 s.
     */
    private fun flushDrive() {
        val now = SystemClock.elapsedRealtime()
        // A mark of 0 means no trip is being timed, so the call only sets the mark.
        if (driveMark > 0) prefs.addDriveSeconds((now - driveMark) / 1000)
        driveMark = now
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onCreate() {
        super.onCreate()
        instance = this
        prefs = Prefs(this)
        db = CamDb(this)
        voice = Voice(this)
        engine = GuideEngine(db, voice, prefs)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> stopGuide()
            else -> if (!running) startGuide()
        }
        // Not sticky: if the system kills the service, it is not recreated until started again.
        return START_NOT_STICKY
    }

    private fun startGuide() {
        createChannel()
        val notif = buildNotification("\u0421\u043b\u0435\u0436\u0443 \u0437\u0430 \u0434\u043e\u0440\u043e\u0433\u043e\u0439")
        // API 29 and above take the location foreground-service type through this overload.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIF_ID, notif)
        }
        running = true
        startedAt = System.currentTimeMillis()
        // The demo flag is read once per start and fixes the fix source for the whole trip.
        demo = prefs.demoDrive

        engine.start(demo)
        if (demo) startDemo() else startGps()

        // The watchdog first runs after 15 s and then every 10 s. The ticker flushes drive time
        // each minute.
        h.postDelayed(gpsWatchdog, 15_000)
        driveMark = SystemClock.elapsedRealtime()
        h.postDelayed(driveTicker, 60_000)
    }

    private fun stopGuide() {
        // Without a running trip, there is no foreground state or updates to undo.
        if (!running) { stopSelf(); return }
        running = false
        flushDrive()
        driveMark = 0L
        // Clears the demo loop, watchdog and ticker together. The delayed stop below is posted
        // afterwards, so it survives this call.
        h.removeCallbacksAndMessages(null)
        fused?.removeLocationUpdates(cb)
        engine.stop()
        engine.release()
        // The notification is removed and the service stopped 2.5 s later. onDestroy clears
        // anything still queued.
        h.postDelayed({ stopForeground(STOP_FOREGROUND_REMOVE); stopSelf() }, 2500)
    }

    override fun onDestroy() {
        // Flushes only when stopGuide has not already done so.
        if (running) { flushDrive(); driveMark = 0L }
        running = false
        h.removeCallbacksAndMessages(null)
        fused?.removeLocationUpdates(cb)
        voice.shutdown()
        try { db.close() } catch (_: Exception) {}
        instance = null
        super.onDestroy()
    }

    // ---- GPS ----

    private fun startGps() {
        // Without fine location permission, the trip is stopped instead of requesting updates.
        if (ActivityCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) { stopGuide(); return }

        fused = LocationServices.getFusedLocationProviderClient(this)
        // Asks for a fix every second, accepts them as often as every 500 ms, and sets no distance
        // filter, so fixes keep coming while standing still.
        val req = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L)
            .setMinUpdateIntervalMillis(500L)
            .setMinUpdateDistanceMeters(0f)
            .build()
        fused?.requestLocationUpdates(req, cb, Looper.getMainLooper())
    }

    private val cb = object : LocationCallback() {
        override fun onLocationResult(r: LocationResult) {
            // Only the newest location in a batch reaches the engine.
            val loc: Location = r.lastLocation ?: return
            lastFix = System.currentTimeMillis()
            engine.onLocation(
                loc.latitude, loc.longitude,
                if (loc.hasSpeed()) loc.speed else 0f,
                if (loc.hasBearing()) loc.bearing else 0f,
                loc.hasBearing(),
                false,
            )
            updateNotification()
        }
    }
    /**
     * Wall-clock time of the last real fix. It starts at 0, so no fix by the first watchdog run
     * counts as lost.
     */
    private var lastFix = 0L

    private val gpsWatchdog = object : Runnable {
        override fun run() {
            if (!running) return
            // With a 12 s threshold and a 10 s period, loss is reported within about 22 s of the
            // last fix, and again every 10 s while fixes stay absent.
            if (!demo && System.currentTimeMillis() - lastFix > 12_000) engine.onGpsLost()
            h.postDelayed(this, 10_000)
        }
    }

    // ---- Демо-режим ----

    private var dLat = 55.751; private var dLon = 37.618   // стартовая точка — центр Москвы
    private var dSpeed = 0f
    private var dT = 0
    private fun startDemo() {
        h.post(object : Runnable {
            override fun run() {
                if (!running || !demo) return
                dT++
                // перед близкой камерой тянемся к её лимиту, иначе едем ~95 км/ч
                val target = engine.state.ahead?.let {
                    // Target speed in m/s, where the limit in km/h is divided by 3.6. A 60 km/h
                    // limit within 340 m gives 16.67 m/s; otherwise the target is 95 km/h, about
                    // 26.39 m/s.
                    if (it.dist < 340 && it.cam.limit > 0) it.cam.limit.toFloat() / 3.6f else 95f / 3.6f
                } ?: (95f / 3.6f)
                // Closes 15% of the gap each second. From rest toward 26.39 m/s, the first tick
                // reaches 3.96 m/s.
                dSpeed += (target - dSpeed) * 0.15f
                // Bearing 0 moves the point north by one second's travel per tick.
                val (nLat, nLon) = Geo.offset(dLat, dLon, brg = 0.0, dist = dSpeed * 1.0)
                dLat = nLat; dLon = nLon
                engine.onLocation(dLat, dLon, dSpeed, 0f, true, true)
                updateNotification()
                h.postDelayed(this, 1000)
            }
        })
    }

    // ---- Уведомление ----

    private fun createChannel() {
        val nm = getSystemService(NotificationManager::class.java)
        // Creates the channel only once, so an existing channel keeps its settings.
        if (nm.getNotificationChannel(CH_ID) == null) {
            nm.createNotificationChannel(NotificationChannel(CH_ID, "\u0428\u0442\u0443\u0440\u043c\u0430\u043d \u0432 \u0434\u043e\u0440\u043e\u0433\u0435",
                NotificationManager.IMPORTANCE_LOW).apply {
                description = "\u041f\u043e\u043a\u0430\u0437\u044b\u0432\u0430\u0435\u0442\u0441\u044f, \u043f\u043e\u043a\u0430 \u0430\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440 \u0440\u0430\u0431\u043e\u0442\u0430\u0435\u0442"
                setSound(null, null)
            })
        }
    }

    private fun buildNotification(text: String): Notification {
        // Request codes 0 and 1 keep the open and stop intents distinct. UPDATE_CURRENT refreshes
        // their extras on each rebuild.
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val stopPi = PendingIntent.getService(this, 1,
            Intent(this, GuideService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(this, CH_ID)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle("\u0428\u0442\u0443\u0440\u043c\u0430\u043d")
            .setContentText(text)
            .setOngoing(true).setOnlyAlertOnce(true)
            .setContentIntent(open)
            .addAction(0, "\u0421\u0442\u043e\u043f", stopPi)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun updateNotification() {
        val now = System.currentTimeMillis()
        // Both fix sources call this every tick, so this throttle limits reposting to once per 3
        // s.
        if (now - lastNotif < 3000) return
        lastNotif = now
        val s = engine.state
        // The camera line is shown only while the engine's card is on. Otherwise the notification
        // falls back to speed.
        val ahead = if (s.cardOn) s.ahead else null
        val text = if (ahead != null) {
            "${ahead.cam.typeName()} \u0447\u0435\u0440\u0435\u0437 ${ahead.dist.toInt()} \u043c" +
                if (ahead.cam.limit > 0) " \u00b7 \u043b\u0438\u043c\u0438\u0442 ${ahead.cam.limit}" else ""
        } else {
            "${s.speedKmh} \u043a\u043c/\u0447 \u00b7 \u0432\u043f\u0435\u0440\u0435\u0434\u0438 \u0447\u0438\u0441\u0442\u043e"
        }
        val nm = getSystemService(NotificationManager::class.java)
        nm.notify(NOTIF_ID, buildNotification(text))
    }
}
