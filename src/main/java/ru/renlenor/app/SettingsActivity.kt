/*
 * Shows every user setting from Prefs and writes each change back as soon as a control changes,
 * with no separate save step. onCreate binds each control through small helpers (switch, seg,
 * seek, scold, spinner) that first show the stored value and only then attach a listener, so
 * filling in the screen never writes to Prefs. A Voice instance lives as long as the screen, plays
 * the test phrases and beeps, and is shut down in onDestroy. The bottom block only reads Prefs to
 * show drive time and camera-base info.
 */
package ru.renlenor.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.renlenor.app.core.DriveTime
import ru.renlenor.app.core.Edge
import ru.renlenor.app.core.Prefs
import ru.renlenor.app.engine.Phrases
import ru.renlenor.app.engine.Voice
import ru.renlenor.app.ui.BrushedMetalDrawable

/** Экран настроек: каждый элемент показывает и сохраняет одну настройку Prefs. */
class SettingsActivity : AppCompatActivity() {
    private lateinit var prefs: Prefs
    /**
     * Created in onCreate and released in onDestroy; the test buttons queue their phrases and
     * beeps on it.
     */
    private lateinit var voice: Voice

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        Edge.apply(this)
        findViewById<View>(R.id.root).background = BrushedMetalDrawable()
        findViewById<View>(R.id.back).setOnClickListener { finish() }
        prefs = Prefs(this)
        voice = Voice(this)

        // Голосовой пакет: включён ровно один переключатель; выключить включённый нельзя.
        val packs = listOf(R.id.swFriend to "p", R.id.swWife to "w", R.id.swHusband to "m")
        // Checks a switch only when its pack code equals prefs.voicePack; the first call runs
        // before any listener exists, so it changes nothing in Prefs.
        fun showPack() = packs.forEach { (id, p) -> findViewById<SwitchCompat>(id).isChecked = prefs.voicePack == p }
        showPack()
        packs.forEach { (id, p) ->
            findViewById<SwitchCompat>(id).setOnCheckedChangeListener { _, on -> if (on) prefs.voicePack = p; showPack() }
        }
        switch(R.id.swHumor, prefs.humor) { prefs.humor = it }

        seg(listOf(R.id.warnEarly, R.id.warnNormal, R.id.warnLate), listOf(0, 1, 2), prefs.warnMode) { prefs.warnMode = it }
        seg(listOf(R.id.corrM10, R.id.corr0, R.id.corrP10), listOf(-10, 0, 10), prefs.overCorr) { prefs.overCorr = it }

        // Patience seekbars use min 1: a stored 3 puts progress at 2, and dragging to progress 9
        // stores 10.
        scold(R.id.seekScoldSlow, R.id.valScoldSlow, prefs.scoldSlowSec) { prefs.scoldSlowSec = it }
        scold(R.id.seekScoldMid, R.id.valScoldMid, prefs.scoldMidSec) { prefs.scoldMidSec = it }
        scold(R.id.seekScoldFast, R.id.valScoldFast, prefs.scoldFastSec) { prefs.scoldFastSec = it }

        val nightBody = findViewById<View>(R.id.nightBody)
        // Set before the switch is bound so the body matches the stored flag from the start; the
        // listener then keeps it in step.
        nightBody.visibility = if (prefs.nightOn) View.VISIBLE else View.GONE
        switch(R.id.swNight, prefs.nightOn) { prefs.nightOn = it; nightBody.visibility = if (it) View.VISIBLE else View.GONE }
        val hours = (0..23).toList()
        // Hours 0..23 are labelled like 07:00 but stored as the bare hour number.
        spinner(R.id.spNightFrom, hours, { "%02d:00".format(it) }, prefs.nightFrom) { prefs.nightFrom = it }
        spinner(R.id.spNightTo, hours, { "%02d:00".format(it) }, prefs.nightTo) { prefs.nightTo = it }
        // A stored interval missing from this list shows as the first entry, 5 minutes.
        spinner(R.id.spNightEvery, listOf(5, 10, 15, 20, 30, 45, 60, 90, 120), { "$it мин" }, prefs.nightEveryMin) { prefs.nightEveryMin = it }
        seek(R.id.seekNight, prefs.nightVolume, 0) { prefs.nightVolume = it }
        // Plays a random night phrase that has a clip in the current pack, at the night volume
        // instead of the voice volume.
        findViewById<View>(R.id.btnTestNight).setOnClickListener { voice.say(Phrases.pick(Phrases.night), prefs.nightVolume) }

        seek(R.id.seekVolume, prefs.voiceVolume, 0) { prefs.voiceVolume = it }
        // Voice takes the voice volume from its own Prefs when the phrase is queued.
        findViewById<View>(R.id.btnTest).setOnClickListener { voice.say(Phrases.pick(Phrases.greeting)) }
        seek(R.id.seekBeep, prefs.beepVolume, 0) { prefs.beepVolume = it }
        seg(listOf(R.id.beep1, R.id.beep2, R.id.beep3), listOf(0, 1, 2), prefs.beepStyle) { prefs.beepStyle = it }
        // Voice reads beep style and beep volume from its Prefs at each call, so the test follows
        // the last stored values.
        findViewById<View>(R.id.btnTestBeep).setOnClickListener { voice.beep() }
        seg(listOf(R.id.musicOff, R.id.musicDuck, R.id.musicPause), listOf(0, 1, 2), prefs.musicMode) { prefs.musicMode = it }

        switch(R.id.swOnlyOver, prefs.onlyWhenOver) { prefs.onlyWhenOver = it }
        switch(R.id.swKeep, prefs.keepScreenOn) { prefs.keepScreenOn = it }
        switch(R.id.swDemo, prefs.demoDrive) { prefs.demoDrive = it }

        // Даты — день.месяц.год; 0 значит «ещё не было».
        val day = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        findViewById<TextView>(R.id.driveTotal).text = getString(R.string.s_drive_total, DriveTime.format(prefs.driveSeconds))
        findViewById<TextView>(R.id.driveSince).apply {
            // driveSince is read as epoch milliseconds for Date; when it is not set, the whole
            // line is hidden.
            if (prefs.driveSince > 0) text = getString(R.string.s_drive_since, day.format(Date(prefs.driveSince)))
            else visibility = View.GONE
        }
        // Count and version are shown as stored; only the update date falls back to a dash.
        findViewById<TextView>(R.id.dbInfo).text = getString(R.string.s_db, prefs.dbCount, prefs.dbVersion,
            if (prefs.lastDbUpdate > 0) day.format(Date(prefs.lastDbUpdate)) else "—")

        findViewById<View>(R.id.btnAbout).setOnClickListener { startActivity(Intent(this, AboutActivity::class.java)) }
    }

    override fun onDestroy() {
        // Releases the playing clip, any running beeps and held audio focus before the activity
        // goes.
        voice.shutdown()
        super.onDestroy()
    }

    /**
     * Sets the stored state before attaching the listener, so only later changes reach set.
     */
    private fun switch(id: Int, on: Boolean, set: (Boolean) -> Unit) = findViewById<SwitchCompat>(id).apply {
        isChecked = on
        setOnCheckedChangeListener { _, v -> set(v) }
    }

    /** Ряд кнопок-сегментов: выбранная помечена isSelected и оранжевым текстом. */
    private fun seg(ids: List<Int>, values: List<Int>, cur: Int, set: (Int) -> Unit) {
        val views = ids.map { findViewById<TextView>(it) }
        // Marks only the button whose value equals v; if v matches none, every button stays
        // unselected and gray.
        fun show(v: Int) = views.forEachIndexed { i, b ->
            b.isSelected = values[i] == v
            b.setTextColor(getColor(if (b.isSelected) R.color.orange else R.color.text2))
        }
        // Each click stores the value first, then repaints the whole row.
        views.forEachIndexed { i, b -> b.setOnClickListener { set(values[i]); show(values[i]) } }
        show(cur)
    }

    /** Ползунок от min; max задан в разметке как (верхняя граница − min). */
    private fun seek(id: Int, cur: Int, min: Int, set: (Int) -> Unit) = findViewById<SeekBar>(id).apply {
        // Progress is offset by min: with min 0 progress equals the value, with min 1 a value of 5
        // shows as progress 4.
        progress = cur - min
        setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Fires on every progress change, whether from the user or not, so each step of a drag
            // is stored, with min added back.
            override fun onProgressChanged(s: SeekBar, p: Int, fromUser: Boolean) = set(p + min)
            override fun onStartTrackingTouch(s: SeekBar) {}
            override fun onStopTrackingTouch(s: SeekBar) {}
        })
    }

    /** Терпение: 1..10 секунд, значение подписано рядом. */
    private fun scold(seekId: Int, valId: Int, cur: Int, set: (Int) -> Unit) {
        val t = findViewById<TextView>(valId)
        // Uses the same text form as the seek callback, so the label and the slider agree from the
        // start.
        t.text = "$cur с"
        seek(seekId, cur, 1) { set(it); t.text = "$it с" }
    }

    private fun spinner(id: Int, values: List<Int>, label: (Int) -> String, cur: Int, set: (Int) -> Unit) =
        findViewById<Spinner>(id).apply {
            // Rows show label(value) while values keeps the numbers; positions match one to one.
            adapter = ArrayAdapter(this@SettingsActivity, R.layout.spinner_item, values.map(label))
                .also { it.setDropDownViewResource(R.layout.spinner_dropdown) }
            // indexOf gives -1 for a value not in the list, and coerceAtLeast(0) then selects the
            // first item.
            setSelection(values.indexOf(cur).coerceAtLeast(0))
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                // Maps the chosen position back to its number, so Prefs only ever gets an entry of
                // values.
                override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, rowId: Long) = set(values[pos])
                override fun onNothingSelected(p: AdapterView<*>?) {}
            }
        }
}
