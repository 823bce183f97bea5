/*
 * Shows the about screen. It applies the edge layout and a brushed-metal background, fills the
 * version line from the build's version name, and wires buttons that either close the screen or
 * open links read from RemoteConfig.
 */
package ru.renlenor.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import ru.renlenor.app.core.Edge
import ru.renlenor.app.core.RemoteConfig
import ru.renlenor.app.ui.BrushedMetalDrawable

/** Экран «О приложении»: версия, политика конфиденциальности, телеграм. */
class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        Edge.apply(this)
        findViewById<View>(R.id.root).background = BrushedMetalDrawable()

        findViewById<View>(R.id.back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.version).text = getString(R.string.a_version, BuildConfig.VERSION_NAME)
        findViewById<View>(R.id.btnPrivacy).setOnClickListener { open(RemoteConfig.privacyUrl) }

        findViewById<View>(R.id.btnTelegram).apply {
            // GONE removes the Telegram button from the layout, not just from view, whenever
            // RemoteConfig turns it off.
            visibility = if (RemoteConfig.telegramVisible()) View.VISIBLE else View.GONE
            setOnClickListener { open(RemoteConfig.telegramUrl) }
        }
    }

    private fun open(url: String) {
        // Any failure to start the view intent is swallowed, such as no app able to handle the
        // URL. A tap then does nothing instead of crashing.
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {}
    }
}
