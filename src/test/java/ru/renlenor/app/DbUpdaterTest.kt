/*
 * Tests DbUpdater in two parts: ensureDb seeding the base embedded in res/raw/camdb, and run
 * deciding whether to download from a local test server. A wrapping context feeds ensureDb any
 * bytes in place of the embedded resource, to check the failure paths, where seedError records the
 * reason and the camera count stays zero. The run test takes one app state through newer, equal,
 * forced and empty-table cases, then serves a broken base to show that the stored cameras and
 * version survive a failed update.
 */
package ru.renlenor.app

import android.content.ContextWrapper
import android.content.res.Resources
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.file.Files
import java.util.zip.GZIPOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.renlenor.app.core.Prefs
import ru.renlenor.app.data.CamDb
import ru.renlenor.app.data.DbUpdater
import ru.renlenor.app.data.DbUpdater.Result.Fail
import ru.renlenor.app.data.DbUpdater.Result.Ok

/** Встроенная база (работа 4) и правило DbUpdater.run: качать или пропустить. */
@RunWith(RobolectricTestRunner::class)
class DbUpdaterTest {
    private val app get() = TestHost.app
    private var server: HttpServer? = null
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Stops the server after each test so the next one can start its own.
     */
    @After fun stop() { server?.stop(0) }

    /** Контекст, у которого res/raw/camdb отдаёт bytes. */
    private fun camdb(bytes: ByteArray) = object : ContextWrapper(app) {
        val res = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
            override fun openRawResource(id: Int): InputStream = ByteArrayInputStream(bytes)
        }
        override fun getResources() = res
    }

    @Test fun ensureDbSeedsEmbeddedBase() {
        assertTrue(DbUpdater.ensureDb(app))
        val p = Prefs(app)
        assertEquals(10, p.dbVersion)
        assertEquals(19, p.dbCount)
        assertTrue(p.dbSeeded)
        assertEquals(19, CamDb(app).use { it.count() })
    }

    @Test fun shortOrBrokenBaseFailsWithReason() {
        // A valid gzip holding a single camera row, which ensureDb rejects with the empty-base
        // reason and the count 1.
        val gz = ByteArrayOutputStream().also { b ->
            GZIPOutputStream(b).use { it.write("version=11,count=1\n55.9,37.5,1,60,0\n".toByteArray()) }
        }.toByteArray()
        assertFalse(DbUpdater.ensureDb(camdb(gz)))
        assertEquals("встроенная база пуста (1)", Prefs(app).seedError)
        // Bytes that are not gzip make ensureDb fail, with the exception text stored as seedError.
        assertFalse(DbUpdater.ensureDb(camdb("не gzip".toByteArray())))
        assertTrue(Prefs(app).seedError, Prefs(app).seedError.startsWith("java.util.zip.ZipException"))
        // Neither failure leaves a camera count behind.
        assertEquals(0, Prefs(app).dbCount)
    }

    @Test fun runDownloadsOnlyWhenNeeded() {
        server = TestHost.server().also { TestHost.pointAt(it) }   // на сервере версия 12, 23 камеры
        DbUpdater.ensureDb(app)                                     // встроенная версия 10
        val quiet = object : DbUpdater.Progress { override fun onStage(text: String) {} }
        // The result holds version, camera count and whether a download happened: true here, false
        // on the next call when the versions match.
        assertEquals(Ok(12, 23, true), DbUpdater.run(app, quiet))               // на сервере новее
        assertEquals(Ok(12, 23, false), DbUpdater.run(app, quiet))              // та же версия
        assertEquals(Ok(12, 23, true), DbUpdater.run(app, quiet, force = true))
        CamDb(app).use { it.writableDatabase.execSQL("DELETE FROM cams") }
        assertEquals(Ok(12, 23, true), DbUpdater.run(app, quiet))               // таблица пуста
        Files.writeString(tmp.root.toPath().resolve("cams.txt"), "version=13\n55.9,37.5,1,60,0\n")
        server?.stop(0)
        server = TestHost.server(tmp.root.toPath()).also { TestHost.pointAt(it) }   // версия 13, одна камера
        assertEquals(Fail("база пришла пустой", false), DbUpdater.run(app, quiet))
        assertEquals(23, CamDb(app).use { it.count() })                         // старые камеры на месте
        assertEquals(12, Prefs(app).dbVersion)
    }
}
