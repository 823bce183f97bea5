/*
 * Checks the database update screen against a local camera server holding version 12. Before each
 * test the saved hosts point at that server and DbUpdater.ensureDb prepares the local database.
 * open builds UpdateActivity as the splash does, with EXTRA_REMOTE 12, and idles the main looper.
 * The tests cover a successful download with the count, source label, spoken clip and move to the
 * map; a server that is down, leading to the retry state; skipping, which records version 12; and
 * an update opened from the map, which finishes instead of starting MainActivity.
 */
package ru.renlenor.app

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import ru.renlenor.app.core.Prefs
import ru.renlenor.app.data.DbUpdater
import ru.renlenor.app.engine.Phrases

/** Работа 5: экран обновления базы. На сервере версия 12 (23 камеры), своя — встроенная 10. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app get() = TestHost.app
    private lateinit var server: HttpServer

    /**
     * ensureDb runs before each test so a local database exists before the screen opens.
     */
    @Before fun start() { server = TestHost.server(); TestHost.pointAt(server); DbUpdater.ensureDb(app) }
    @After fun stop() { server.stop(0) }

    /** Экран как после заставки; реклама (заглушка — «нет рекламы») отвечает на главном потоке. */
    private fun open(i: Intent = Intent(app, UpdateActivity::class.java).putExtra(UpdateActivity.EXTRA_REMOTE, 12)) =
        Robolectric.buildActivity(UpdateActivity::class.java, i).setup().get()
            .also { shadowOf(Looper.getMainLooper()).idle() }

    private fun UpdateActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test fun updateDownloadsShowsCountAndSpeaks() {
        val played = ArrayList<DataSource>()
        // Each played DataSource is recorded, and the player reports 300 ms so playback ends while
        // the main looper is idled.
        ShadowMediaPlayer.setMediaInfoProvider { played += it; ShadowMediaPlayer.MediaInfo(300, 0) }
        val a = open()
        a.findViewById<View>(R.id.btnUpdate).performClick()
        assertTrue(TestHost.waitFor { a.text(R.id.progressText).startsWith("Камер") })
        // The text holds the server's 23 cameras and the label of the source that answered.
        assertEquals("Камер в базе: 23 · 1 бэк из листа", a.text(R.id.progressText))
        assertEquals(12, Prefs(app).dbVersion)
        // Each dbUpdated clip becomes the android.resource URI the player receives, so it can be
        // matched against the recorded sources.
        val db = Phrases.dbUpdated.map { DataSource.toDataSource("android.resource://${app.packageName}/${Phrases.resId(it)}") }
        assertTrue(played.any { it in db })
        assertTrue(TestHost.waitFor { a.isFinishing })
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test fun serverDownShowsNoNetworkAndRetry() {
        // The server is stopped before the screen opens, so every host fails.
        server.stop(0)
        val a = open()
        a.findViewById<View>(R.id.btnUpdate).performClick()
        // Net.open перебирает серверы до 30 с (DB_BUDGET_MS); после первого круга прерываем паузу
        // между кругами — Net.open сдаётся с последней ошибкой, как по истечении бюджета.
        assertTrue(TestHost.waitFor { a.text(R.id.progressText) == "Серверы молчат, пробую ещё раз…" })
        // Only threads with a frame whose class name equals DbUpdater exactly are interrupted;
        // frames from nested or lambda classes do not match.
        Thread.getAllStackTraces().filterValues { st -> st.any { it.className == DbUpdater::class.java.name } }
            .keys.forEach { it.interrupt() }
        assertTrue(TestHost.waitFor { a.text(R.id.btnUpdate) == a.getString(R.string.upd_retry) })
        // After the interrupt, the screen shows the network-failure text.
        assertEquals(a.getString(R.string.upd_fail_net), a.text(R.id.text))
    }

    @Test fun skipRemembersServerVersion() {
        val a = open()
        a.findViewById<View>(R.id.btnSkip).performClick()
        // The server version from EXTRA_REMOTE is stored as skipped.
        assertEquals(12, Prefs(app).skippedDbVersion)
        assertTrue(Prefs(app).seededSkipped)
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test fun manualOpenFromMapReturnsToMap() {
        // The screen is opened with the intent from the map's update button, so it knows it came
        // from the map.
        val map = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        map.findViewById<View>(R.id.navUpdate).performClick()
        val a = open(shadowOf(map).nextStartedActivity)
        a.findViewById<View>(R.id.btnUpdate).performClick()
        assertTrue(TestHost.waitFor { a.isFinishing })
        // 23 confirms the download finished before the screen closed.
        assertEquals(23, Prefs(app).dbCount)
        // Nothing is started because finishing returns to the map below.
        assertNull(shadowOf(a).nextStartedActivity)
    }
}
