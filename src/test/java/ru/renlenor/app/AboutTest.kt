/*
 * Checks the About screen against cloud settings written straight into the sh_remote preferences:
 * the version text contains BuildConfig.VERSION_NAME, the privacy button opens
 * RemoteConfig.privacyUrl, and the Telegram button appears only when it is switched on and has the
 * https t.me link.
 */
package ru.renlenor.app

import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.renlenor.app.core.RemoteConfig

/** Работа 10: «О приложении» — версия, политика, телеграм по облачным настройкам. */
@RunWith(RobolectricTestRunner::class)
class AboutTest {
    private fun about(on: Boolean, url: String): AboutActivity {
        // commit writes synchronously, so RemoteConfig.load sees the new values before the
        // activity is built.
        TestHost.app.getSharedPreferences("sh_remote", 0).edit()
            .putBoolean("telegram_on", on).putString("telegram_url", url).commit()
        RemoteConfig.load(TestHost.app)
        return Robolectric.buildActivity(AboutActivity::class.java).setup().get()
    }

    private fun opened(a: AboutActivity, id: Int): Intent {
        a.findViewById<View>(id).performClick()
        // Takes the intent the click started and requires it to be a VIEW intent, so the caller
        // can compare its URL.
        return shadowOf(a).nextStartedActivity.also { assertEquals(Intent.ACTION_VIEW, it.action) }
    }

    @Test fun versionPrivacyAndTelegramOnlyWhenEnabledWithLink() {
        var a = about(false, "https://t.me/+x")
        assertTrue(a.findViewById<TextView>(R.id.version).text.contains(BuildConfig.VERSION_NAME))
        assertEquals(RemoteConfig.privacyUrl, opened(a, R.id.btnPrivacy).dataString)
        assertEquals(View.GONE, a.findViewById<View>(R.id.btnTelegram).visibility)
        a = about(true, "tg://x")
        assertEquals(View.GONE, a.findViewById<View>(R.id.btnTelegram).visibility)
        a = about(true, "https://t.me/+x")
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.btnTelegram).visibility)
        assertEquals("https://t.me/+x", opened(a, R.id.btnTelegram).dataString)
    }
}
