/*
 * Opens SettingsActivity through the intent that the map's settings button starts, then changes
 * the voice pack, warning mode, scold seek bar, night spinner and demo switch. The main looper is
 * idled so posted work runs before Prefs are read. The test button must play a clip from the
 * chosen pack, found through the MediaPlayer create listener. A new SettingsActivity with no
 * intent must then show the saved state.
 */
package ru.renlenor.app

import android.os.Looper
import android.view.View
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import ru.renlenor.app.core.Prefs
import ru.renlenor.app.engine.Phrases

/** Работа 9: настройки с карты — показ, сохранение, голос выбранного пакета. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * The pack is process-wide, so it is reset to "p" for the tests that follow.
     */
    @After fun clean() = Phrases.setPack("p")

    @Test fun settingsSaveShowAndSpeakChosenPack() {
        TestHost.sound()
        val made = ArrayList<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, s -> made += s }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.navSettings).performClick()
        val intent = shadowOf(main).nextStartedActivity
        val ctl = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup()
        var s = ctl.get()
        // Turning on the wife switch selects pack "w" and leaves the friend switch off.
        s.findViewById<View>(R.id.swWife).performClick()
        s.findViewById<View>(R.id.warnLate).performClick()
        // Progress 6 is saved as 7 s: the seek bar value is one less than the seconds, as the "7
        // с" label confirms.
        s.findViewById<SeekBar>(R.id.seekScoldMid).progress = 6
        // Index 6 maps to 60 minutes, according to both assertions on nightEveryMin and
        // selectedItem.
        s.findViewById<Spinner>(R.id.spNightEvery).setSelection(6)
        s.findViewById<View>(R.id.swDemo).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val p = Prefs(s)
        assertEquals("w", p.voicePack)
        assertFalse(s.findViewById<SwitchCompat>(R.id.swFriend).isChecked)
        assertEquals(2, p.warnMode)
        assertEquals(7, p.scoldMidSec)
        assertEquals("7 с", s.findViewById<TextView>(R.id.valScoldMid).text.toString())
        assertEquals(60, p.nightEveryMin)
        assertTrue(p.demoDrive)
        // «Проверить» говорит клип выбранного пакета
        s.findViewById<View>(R.id.btnTest).performClick()
        // sourceResId is read after the click, once the shadow player has been given its clip.
        assertTrue(s.resources.getResourceEntryName(made.last().sourceResId).startsWith("w_hello_"))
        // The first screen is destroyed so the second one reads only what Prefs kept.
        ctl.pause().stop().destroy()

        s = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertTrue(s.findViewById<SwitchCompat>(R.id.swWife).isChecked)
        assertFalse(s.findViewById<SwitchCompat>(R.id.swFriend).isChecked)
        assertTrue(s.findViewById<View>(R.id.warnLate).isSelected)
        assertFalse(s.findViewById<View>(R.id.warnNormal).isSelected)
        assertEquals(6, s.findViewById<SeekBar>(R.id.seekScoldMid).progress)
        assertEquals("60 мин", s.findViewById<Spinner>(R.id.spNightEvery).selectedItem)
        assertTrue(s.findViewById<SwitchCompat>(R.id.swDemo).isChecked)
    }
}
