/*
 * Turns each location fix into spoken warnings about nearby cameras and info signs, and publishes
 * a State snapshot to a listener. onLocation keeps targets within 1800 m, sorted by distance, and
 * handles info signs. It then chooses one camera ahead, either the sticky active camera or a new
 * candidate that must hold for CAPTURE_HOLD_MS, and passes it to handleAhead or handleClear.
 * Per-camera flags reset whenever the active camera changes, and the passed maps keep cameras from
 * being captured again for three minutes. A beep loop runs on a main-looper Handler that release
 * clears.
 */
package ru.renlenor.app.engine

import android.os.Handler
import android.os.Looper
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sin
import ru.renlenor.app.core.Config
import ru.renlenor.app.core.Prefs
import ru.renlenor.app.data.CamDb
import ru.renlenor.app.data.Camera
import ru.renlenor.app.data.Geo
import ru.renlenor.app.data.Target

class GuideEngine(private val db: CamDb, private val voice: Voice, private val prefs: Prefs) {

    /**
     * cardOn defaults to ahead != null, but onLocation passes it explicitly, so the card also
     * requires the camera to be active and announced.
     */
    data class State(
        val lat: Double, val lon: Double, val speedKmh: Int, val bearing: Double,
        val hasFix: Boolean, val targets: List<Target>, val ahead: Target?,
        val limit: Int, val alarm: Boolean, val dbCount: Int,
        val cardOn: Boolean = ahead != null
    )
    @Volatile var state = State(0.0, 0.0, 0, 0.0, false, emptyList(), null, 0, false, 0)
        private set
    var listener: ((State) -> Unit)? = null

    private var dbCount = 0
    private val h = Handler(Looper.getMainLooper())
    private var activeCam: Camera? = null
    /**
     * Ids of the active camera and of non-info cameras within CLUSTER_M of it; when one is passed,
     * the whole group is marked passed.
     */
    private val groupIds = HashSet<Long>()
    private var announced = false
    private var wasOver = false
    private var praised = false
    private var scolded = false
    private var angrySaid = false
    private var alarmOn = false
    private var lastCalmPhrase = System.currentTimeMillis()
    /**
     * Camera id mapped to the time it was passed; onLocation drops entries older than 180 s, after
     * which the camera can be captured again.
     */
    private val passedIds = HashMap<Long, Long>()
    /**
     * Cameras that dropped behind or sat off to the side; an entry is removed early once the
     * camera is again within AHEAD_ANGLE and more than 60 m away while moving.
     */
    private val softPassedIds = HashMap<Long, Long>()
    private var lastTargets: List<Target> = emptyList()
    private var overSince = 0L
    private var scoldedAt = 0L
    /**
     * Counts consecutive fixes with the announced camera more than 110° off the heading; two in a
     * row count as passing it.
     */
    private var behindTicks = 0
    /**
     * Lowest positive limit in the group, used both for speeding checks and for the displayed
     * limit.
     */
    private var groupLimit = 0
    private var candidateId = -1L
    private var candidateSince = 0L
    /**
     * Zero means the night timer is not armed; the first qualifying fix arms it without speaking.
     */
    private var lastNightAt = 0L
    /**
     * Shuffled phrases drawn from the end without repeats until empty, then refilled.
     */
    private val nightBag = ArrayList<Phrases.Line>()

    private var gpsLostSaid = false
    /**
     * Reposts itself every ALARM_PERIOD_MS and stops on the first run after alarmOn turns false.
     */
    private val alarmTick = object : Runnable { override fun run() {
        if (!alarmOn) return
        voice.beep(); h.postDelayed(this, Config.ALARM_PERIOD_MS)
    } }
    private var demoCams: List<Camera>? = null

    /**
     * A failing count is shown as 0; in demo mode the cached demo set is cleared, so the next fix
     * builds a new one around that position.
     */
    fun start(demo: Boolean) {
        dbCount = try { db.count() } catch (e: Exception) { 0 }
        voice.say(Phrases.pick(Phrases.greeting))
        if (demo) demoCams = null
        lastNightAt = 0L; nightBag.clear()
    }

    fun stop() { setAlarm(false); voice.say(Phrases.stopLine()) }
    /**
     * The no-GPS line is spoken once per outage; the next onLocation resets the flag and announces
     * gpsBack.
     */
    fun onGpsLost() {
        if (!gpsLostSaid) { gpsLostSaid = true; voice.say(Phrases.noGps) }
        setAlarm(false); state = state.copy(hasFix = false, alarm = false); listener?.invoke(state)
    }

    fun onLocation(lat: Double, lon: Double, speedMs: Float, bearingDeg: Float, hasBearing: Boolean, demo: Boolean) {
        val now = System.currentTimeMillis()
        if (gpsLostSaid) { gpsLostSaid = false; voice.say(Phrases.gpsBack) }
        // 13.9 m/s × 3.6 = 50.04, which rounds to 50 km/h.
        val speedKmh = (speedMs * 3.6f).roundToInt().coerceAtLeast(0)
        // Without a bearing the previous heading is kept, so angles stay relative to the last
        // known course.
        val bear = if (hasBearing) bearingDeg.toDouble() else state.bearing

        // The query radius is 2250 m, but the filter below keeps only targets within 1800 m.
        val cams = if (demo) (demoCams ?: db.demoSet(lat, lon).also { demoCams = it }) else db.near(lat, lon, 2250.0)
        val targets = cams.map { c ->
            val d = Geo.distance(lat, lon, c.lat, c.lon)
            Target(c, d, Geo.bearing(lat, lon, c.lat, c.lon), Geo.angleDiff(Geo.bearing(lat, lon, c.lat, c.lon), bear))
        }.filter { it.dist <= 1800.0 }.sortedBy { it.dist }

        val movingNow = speedKmh >= 5
        if (movingNow) for (t in targets) {
            if (softPassedIds.containsKey(t.cam.id) && abs(t.rel) <= Config.AHEAD_ANGLE && t.dist > 60.0)
                softPassedIds.remove(t.cam.id)
        }
        // The active camera stays selected while it is still listed and not passed; when moving it
        // must also stay within AHEAD_KEEP_ANGLE, while stopped the angle is ignored.
        val keepActive = activeCam?.let { ac ->
            targets.firstOrNull { it.cam.id == ac.id && it.cam.id !in passedIds && it.cam.id !in softPassedIds
                && (!movingNow || abs(it.rel) <= Config.AHEAD_KEEP_ANGLE) }
        }
        lastTargets = targets
        if (movingNow) handleInfo(targets, bear, speedKmh, now)

        // When stopped with no active camera, nothing new is searched for.
        val inCone = if (movingNow || activeCam != null) targets.firstOrNull { t ->
            !t.cam.isInfo && t.dist <= 1500.0 && (!movingNow || inCorridor(t))
                    && t.cam.id !in passedIds && t.cam.id !in softPassedIds && directionOk(t, bear)
        } else null
        val newest = if (keepActive != null) null else inCone
        var ahead = keepActive ?: newest
        // A different nearest camera restarts the hold; ahead stays null until the same id has
        // been first for CAPTURE_HOLD_MS.
        if (keepActive == null && newest != null) {
            if (newest.cam.id != candidateId) { candidateId = newest.cam.id; candidateSince = now }
            if (now - candidateSince < Config.CAPTURE_HOLD_MS) ahead = null  // кандидат должен продержаться 2.5 с
        } else { candidateId = -1L }
        // While a pass remark is pending, no new camera is captured.
        if (keepActive == null && pendingPass != null) ahead = null
        checkPendingPass(lat, lon, bear, speedKmh, now)

        if (ahead != null) handleAhead(ahead, speedKmh, now) else handleClear(speedKmh, now)
        if (ahead == null) maybeNightTalk(speedKmh, now)

        // The group limit is shown only for the active camera; otherwise the camera's own limit is
        // used, or 0.
        val showLimit = if (ahead != null && activeCam?.id == ahead.cam.id && groupLimit > 0) groupLimit
        else ahead?.cam?.limit ?: 0
        val cardOn = ahead != null && activeCam?.id == ahead.cam.id && announced
        state = State(lat, lon, speedKmh, bear, true, targets, ahead, showLimit, alarmOn, dbCount, cardOn)
        listener?.invoke(state)
        // Pruning runs after the listener call, so expired ids still count during this fix.
        passedIds.entries.removeAll { now - it.value > 180_000L }
        softPassedIds.entries.removeAll { now - it.value > 180_000L }
    }

    private val infoDone = HashMap<Long, Long>()
    /**
     * Announces at most one info sign per call: the nearest one that qualifies. The sign and its
     * cluster neighbours are marked done before the onlyWhenOver check, so a skipped sign is not
     * reconsidered until its entry expires after ten minutes.
     */
    private fun handleInfo(targets: List<Target>, bear: Double, speedKmh: Int, now: Long) {
        infoDone.entries.removeAll { now - it.value > 600_000L }
        if (voice.isBusy || now - voice.quietSince < Config.INFO_QUIET_MS) return
        val warnDist = warnDistFor(speedKmh)
        val camBusy = activeCam != null
        val info = targets.firstOrNull { t ->
            t.cam.isInfo && t.cam.id !in infoDone && !(camBusy && t.cam.kind == 4)
                    && inCorridor(t) && infoDirectionOk(t, bear)
                    && t.dist <= (if (t.cam.kind == 6 || t.cam.kind == 7) Config.TOWN_SIGN_DIST else warnDist)
        } ?: return
        infoDone[info.cam.id] = now
        for (t in targets) if (t.cam.isInfo && t.cam.id != info.cam.id &&
            Geo.distance(info.cam.lat, info.cam.lon, t.cam.lat, t.cam.lon) <= Config.CLUSTER_M) infoDone[t.cam.id] = now
        if (prefs.onlyWhenOver && info.cam.kind != 5) return   // засаду объявляем всегда
        val pre = if (prefs.humor) Phrases.pick(Phrases.prefix) else null
        sayFact(pre, info.cam, info.dist, speedKmh)
    }
    /**
     * A negative dir means no direction, and the sign is accepted; otherwise the sign must face
     * within 60° of opposite the heading.
     */
    private fun infoDirectionOk(t: Target, bear: Double): Boolean {
        val d = t.cam.dir; if (d < 0) return true
        return abs(Geo.angleDiff(bear, d.toDouble())) >= 120.0  // направление знака почти встречно курсу
    }

    /**
     * The base tier is chosen by speed and scaled by warnFactor, then the distance covered during
     * SPEAK_LEAD_SEC is added and the total is capped at WARN_DIST_MAX.
     */
    private fun warnDistFor(km: Int): Double {
        val leadDist = km / 3.6 * Config.SPEAK_LEAD_SEC
        val base = when {
            km > Config.WARN_VFAST_KMH -> Config.WARN_DIST_VFAST
            km > Config.WARN_FAST_KMH -> Config.WARN_DIST
            km > Config.WARN_SLOW_KMH -> Config.WARN_DIST_MID
            else -> Config.WARN_DIST_SLOW
        }
        return (base * prefs.warnFactor + leadDist).coerceAtMost(Config.WARN_DIST_MAX)
    }
    /**
     * Between AHEAD_ANGLE and AHEAD_KEEP_ANGLE the lateral offset is tested; a camera 200 m away
     * at 10° is 200 × sin 10° ≈ 34.7 m off the line.
     */
    private fun inCorridor(t: Target): Boolean {
        val a = abs(t.rel)
        if (a <= Config.AHEAD_ANGLE) return true; if (a > Config.AHEAD_KEEP_ANGLE) return false
        val halfStrip = if (t.cam.kind == 3) Config.POST_LATERAL_M else Config.AHEAD_LATERAL_M  // ГБДД с обочины
        return t.dist * sin(Math.toRadians(a)) <= halfStrip
    }
    /**
     * Rejects cameras whose facing is 60–120° from the heading, that is, pointed across the road;
     * kind 3 and cameras straight ahead always pass.
     */
    private fun directionOk(t: Target, bear: Double): Boolean {
        val d = t.cam.dir; if (d < 0) return true
        if (t.cam.kind == 3) return true
        if (abs(t.rel) <= Config.AHEAD_ANGLE) return true
        val rv = abs(Geo.angleDiff(bear, d.toDouble()))
        return rv <= 60.0 || rv >= 120.0
    }

    /**
     * A new camera id resets all warning flags and the alarm, and rebuilds the group and
     * groupLimit from lastTargets.
     */
    private fun handleAhead(ahead: Target, km: Int, now: Long) {
        val cam = ahead.cam
        if (activeCam == null || activeCam!!.id != cam.id) {
            activeCam = cam; announced = false; wasOver = false; praised = false
            scolded = false; overSince = 0L; scoldedAt = 0L; angrySaid = false; behindTicks = 0
            setAlarm(false); groupIds.clear(); groupIds.add(cam.id)
            var lim = cam.limit
            for (t in lastTargets) if (t.cam.id != cam.id && !t.cam.isInfo && Geo.distance(cam.lat, cam.lon, t.cam.lat, t.cam.lon) <= Config.CLUSTER_M) {
                groupIds.add(t.cam.id); if (t.cam.limit > 0 && (lim <= 0 || t.cam.limit < lim)) lim = t.cam.limit
            }
            groupLimit = lim
        }
        val onCam = groupLimit > 0 && !cam.isInfo
        val over = onCam && km > groupLimit + prefs.overCorr
        // The counter grows only after announcement and at 15 km/h or more, so turning while slow
        // does not count as passing.
        behindTicks = if (announced && km >= 15 && abs(ahead.rel) > 110.0) behindTicks + 1 else 0
        val justPassed = ahead.dist < Config.PASS_DIST
        val droppedBehind = behindTicks >= 2

        // A close pass goes to passedIds and dropping behind goes to softPassedIds; nearby cameras
        // more than 60° off the heading are also soft-passed, so the next fix does not capture
        // them.
        if (justPassed || droppedBehind) {
            val m = if (justPassed) passedIds else softPassedIds
            m[cam.id] = now; for (gid in groupIds) if (gid != cam.id) m[gid] = now
            behindTicks = 0
            for (t in lastTargets) if (t.cam.id != cam.id && abs(t.rel) > 60.0 &&
                Geo.distance(cam.lat, cam.lon, t.cam.lat, t.cam.lon) <= Config.CLUSTER_M) softPassedIds[t.cam.id] = now
            activeCam = null; setAlarm(false)
            if (announced && prefs.humor && !cam.isInfo) { pendingPass = cam; pendingPassAt = now }
            return
        }

        // Nothing is spoken or scolded until the camera is within the speed-dependent warning
        // distance.
        if (ahead.dist > warnDistFor(km)) return

        if (!announced) {
            // announced is set even when the fact is not spoken, so the camera is never announced
            // later.
            announced = true
            if (!prefs.onlyWhenOver || over || !onCam) {
                val pre = if (prefs.humor) Phrases.pick(Phrases.prefix) else null
                sayFact(pre, cam, ahead.dist, km, groupLimit)
            }
        }
        if (over) {
            wasOver = true; setAlarm(true)
            // While the voice is busy before the scold, the timer keeps restarting, so the grace
            // period counts only from when speech is free.
            if (overSince == 0L || (!scolded && voice.isBusy)) overSince = now
            // Grace seconds depend on speed: above 100 km/h the fast setting is used, above 50 the
            // mid one, and the slow one otherwise.
            val scoldMs = (if (km > 100) prefs.scoldFastSec else if (km > 50) prefs.scoldMidSec else prefs.scoldSlowSec) * 1000L
            if (!scolded && now - overSince >= scoldMs) {
                scolded = true; scoldedAt = now
                if (prefs.humor) voice.say(Phrases.pick(Phrases.notSlowed)) else voice.say(Phrases.over)
            } else if (scolded && !angrySaid && prefs.humor && now - scoldedAt > Config.ANGRY_EXTRA_MS) {
                angrySaid = true; voice.say(Phrases.pick(Phrases.stillFlying))
            }
        } else {
            setAlarm(false); overSince = 0L
            // Praise is given at most once per camera, and only after a scold for speeding.
            if (wasOver && scolded && !praised && onCam && km <= groupLimit + prefs.overCorr) {
                praised = true
                if (prefs.humor) voice.say(Phrases.pick(Phrases.praised))
            }
        }
    }

    private var pendingPass: Camera? = null
    private var pendingPassAt = 0L
    /**
     * The remark is dropped after 90 s or beyond 1000 m; it is spoken once the camera is at least
     * PASS_SAY_DIST away and more than 90° from the heading.
     */
    private fun checkPendingPass(lat: Double, lon: Double, bear: Double, km: Int, now: Long) {
        val pp = pendingPass ?: return
        if (now - pendingPassAt > 90_000L || Geo.distance(lat, lon, pp.lat, pp.lon) > 1000.0) { pendingPass = null; return }
        if (km < 5) return
        val d = Geo.distance(lat, lon, pp.lat, pp.lon)
        val behind = abs(Geo.angleDiff(Geo.bearing(lat, lon, pp.lat, pp.lon), bear))
        if (d >= Config.PASS_SAY_DIST && behind > 90.0) {
            pendingPass = null
            if (prefs.humor) voice.say(Phrases.pick(Phrases.passed))
        }
    }

    private fun handleClear(km: Int, now: Long) {
        if (activeCam != null) { activeCam = null; setAlarm(false) }
        // At most one calm phrase every 25 minutes; the clock starts when the engine is created.
        if (prefs.humor && km > 30 && now - lastCalmPhrase > 25 * 60 * 1000) {
            lastCalmPhrase = now; voice.say(Phrases.pick(Phrases.calmRide))
        }
    }

    private fun maybeNightTalk(km: Int, now: Long) {
        if (!prefs.nightOn || km <= 30 || voice.isBusy) return
        if (lastNightAt == 0L) { lastNightAt = now; return }
        if (now - lastNightAt < prefs.nightEveryMin * 60_000L) return
        if (!prefs.isNightNow(java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY))) return
        // Only phrases with an existing audio file enter the bag, so if none exist, nothing is
        // said.
        if (nightBag.isEmpty()) { nightBag.addAll(Phrases.night.filter { voice.hasFile(it) }); nightBag.shuffle() }
        if (nightBag.isEmpty()) return
        lastNightAt = now
        voice.say(nightBag.removeAt(nightBag.size - 1), prefs.nightVolume)
    }

    private fun setAlarm(on: Boolean) {
        // Returning when the value is unchanged, and removing callbacks before posting, keeps at
        // most one beep loop queued.
        if (on == alarmOn) return
        alarmOn = on
        h.removeCallbacks(alarmTick)
        if (on) h.post(alarmTick)
    }

    private fun sayFact(pre: Phrases.Line?, cam: Camera, dist: Double, kmhAtSpeed: Int, limitOverride: Int = -1) {
        // Town and police kinds return early with a fixed line and no limit or distance.
        if (cam.kind == 6 || cam.kind == 7) { voice.say(if (cam.kind == 6) Phrases.factTownIn else Phrases.factTownOut); return }
        if (cam.kind == 3) { voice.say(Phrases.factPolice); return }
        val lim = if (limitOverride >= 0) limitOverride else cam.limit
        val warnWord = when (cam.kind) {
            2 -> Phrases.factAvgAhead; 3 -> Phrases.factPoliceAhead; 5 -> Phrases.factAmbush
            6 -> Phrases.factTownIn; 7 -> Phrases.factTownOut; 8 -> Phrases.factKids; 4 -> Phrases.factDummy
            else -> Phrases.factCameraAhead
        }
        val limLine = if (lim in Phrases.LIMITS && cam.kind != 4) Phrases.limit(lim) else null
        // The distance is taken from where speech should end: the distance covered in
        // SPEAK_LEAD_SEC is subtracted. A remainder of 437 m gives 8.74, which rounds to 9, so the
        // step is 450; steps are clamped to 100–1150.
        val remain = dist - kmhAtSpeed / 3.6 * Config.SPEAK_LEAD_SEC
        val step = ((remain / 50.0).roundToInt() * 50).coerceIn(100, 1150)
        val distLine = if (remain >= 75.0 && step in Phrases.DISTS) Phrases.dist(step).takeIf { voice.hasFile(it) } else null
        // The rear-facing note applies only to kinds 1 and 2, and only when its audio file exists.
        val backLine = if (cam.isBack && cam.kind in 1..2) Phrases.back.takeIf { voice.hasFile(it) } else null
        voice.say(pre, warnWord, limLine, distLine, backLine)
    }

    /**
     * Clears every pending callback on the Handler and drops any pending pass remark.
     */
    fun release() { setAlarm(false); pendingPass = null; h.removeCallbacksAndMessages(null) }
}
