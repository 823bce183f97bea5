/*
 * Checks that /appconfig is fetched during App.onCreate but takes effect only on the next
 * onCreate. The served appconfig.json comes from a temporary folder. The fetch stores its values
 * in sh_remote and writes fetched_at when done, while RemoteConfig keeps the values it loaded at
 * startup. On the second launch the saved values load, except out-of-range ones, and hosts lose
 * their trailing slash.
 */
package ru.renlenor.app

import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.renlenor.app.core.RemoteConfig

/** Работа 2: /appconfig тянется в фоне при запуске App и действует со следующего запуска. */
@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {
    /**
     * TemporaryFolder deletes the served appconfig.json after the test.
     */
    @get:Rule val tmp = TemporaryFolder()

    @Test fun fetchedAtStartAppliedAtNextStart() {
        Files.writeString(tmp.root.toPath().resolve("appconfig.json"), """{"update_hours": 48,
            "interstitial_hours": 0, "appopen_every": 99,
            "hosts": ["https://a.example/antiradar", "https://b.example/antiradar/"]}""")
        val server = TestHost.server(tmp.root.toPath())
        val app = TestHost.app as App
        val saved = app.getSharedPreferences("sh_remote", 0)
        try {
            // Fetched 99 is out of range, so the earlier accepted 5 must survive instead of a
            // default.
            saved.edit().putInt("appopen_every", 5).commit()    // принятое раньше значение
            TestHost.pointAt(server)
            app.onCreate()                                      // запуск
            assertTrue(TestHost.waitFor { saved.contains("fetched_at") })
            // 24 is still in effect because the fetched 48 waits for the next launch.
            assertEquals(24L, RemoteConfig.updatePeriodHours)   // в этом запуске ещё старое
            app.onCreate()                                      // следующий запуск
            assertEquals(48L, RemoteConfig.updatePeriodHours)
            // interstitial_hours 0 is rejected and 24 stays.
            assertEquals(24L, RemoteConfig.interstitialHours)   // 0 и 99 вне диапазона
            assertEquals(5, RemoteConfig.appOpenEvery)
            // The trailing slash of the second host is removed.
            assertEquals(listOf("https://a.example/antiradar", "https://b.example/antiradar"), RemoteConfig.hosts)
        } finally {
            server.stop(0)
        }
    }
}
