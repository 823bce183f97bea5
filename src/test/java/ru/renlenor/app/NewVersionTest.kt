/*
 * Checks the new-version flow once RemoteConfig reports latest_version_code 8, set in @Before. One
 * test runs MainActivity through lifecycle cycles: NewVersionActivity must open by itself on the
 * first launch, open again from the map button, and reopen on resume only after
 * RemoteConfig.newVersionHours have passed since Prefs.newVersionShownAt. The other test opens
 * NewVersionActivity for three installer packages and checks the bullet list, which store button
 * is shown, the URI it opens, and that "later" finishes the screen. Store keeps the detected store
 * in a static field, which the test clears by reflection between cases.
 */
package ru.renlenor.app

import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.renlenor.app.core.Prefs
import ru.renlenor.app.core.RemoteConfig
import ru.renlenor.app.core.Store

/** Работа 11: новая версия — кнопка и окно на карте, «что нового», магазин по установщику, «позже». */
@RunWith(RobolectricTestRunner::class)
class NewVersionTest {
    /** Store запоминает магазин на весь процесс. */
    private val cached = Store::class.java.getDeclaredField("cached").apply { isAccessible = true }

    @Before fun newerRelease() {
        TestHost.app.getSharedPreferences("sh_remote", 0).edit()
            .putInt("latest_version_code", 8).putString("whats_new", "A; B\n\nC").commit()
        RemoteConfig.load(TestHost.app)
    }

    /**
     * The receiver is null because the cached field is static.
     */
    @After fun clean() = cached.set(null, null)

    @Test fun mapButtonAndScreenOncePerPeriod() {
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = ctl.get()
        val nv = NewVersionActivity::class.java.name
        assertEquals(nv, shadowOf(main).nextStartedActivity.component?.className)   // само, первый раз
        val btn = main.findViewById<View>(R.id.btnNewVersion)
        assertEquals(View.VISIBLE, btn.visibility)
        btn.performClick()
        assertEquals(nv, shadowOf(main).nextStartedActivity.component?.className)
        // A full pause/stop/restart cycle makes MainActivity check again on resume; the period has
        // not passed yet.
        ctl.pause().stop().restart().start().resume()
        assertNull(shadowOf(main).nextStartedActivity)                                // период не прошёл
        // Moving the timestamp back by exactly one period shows that a full period counts as
        // elapsed.
        Prefs(main).newVersionShownAt = System.currentTimeMillis() - RemoteConfig.newVersionHours * 3600_000L
        ctl.pause().stop().restart().start().resume()
        assertEquals(nv, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test fun bulletsStorePerInstallerAndLater() {
        val id = TestHost.app.packageName
        for ((installer, button, url) in listOf(
            Triple(Store.PKG_PLAY, R.id.btnRustore, "market://details?id=$id"),
            Triple(Store.PKG_RUSTORE, R.id.btnRustore, "rustore://apps.rustore.ru/app/$id"),
            Triple("com.other", R.id.btnSite, RemoteConfig.siteUrl))) {
            // Without this reset, the store detected in the first iteration would be reused for
            // the other installers.
            cached.set(null, null)
            shadowOf(TestHost.app.packageManager).setInstallSourceInfo(id, installer, installer)
            val a = Robolectric.buildActivity(NewVersionActivity::class.java).setup().get()
            // "A; B\n\nC" gives three items: a semicolon and a blank line both start a new bullet,
            // and surrounding whitespace is dropped.
            assertEquals("•  A\n•  B\n•  C", a.findViewById<TextView>(R.id.text).text.toString())
            // btnRustore serves both store installers and is hidden only for the site fallback.
            assertEquals(button == R.id.btnSite, a.findViewById<View>(R.id.btnRustore).visibility == View.GONE)
            a.findViewById<View>(button).performClick()
            assertEquals(url, shadowOf(a).nextStartedActivity.dataString)
            a.findViewById<View>(R.id.btnLater).performClick()
            assertTrue(a.isFinishing)
        }
    }
}
