/*
 * Shows the new-version notice. It turns RemoteConfig.whatsNew into a bulleted list and adapts the
 * store and site buttons to the value from Store.of. It closes on "later" without further action.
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
import ru.renlenor.app.core.Store
import ru.renlenor.app.ui.BrushedMetalDrawable

/** Экран уведомления о новой версии: что нового + ссылка в магазин + «позже». */
class NewVersionActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_version)
        Edge.apply(this)
        findViewById<View>(R.id.root).background = BrushedMetalDrawable()

        // Splits on semicolons and newlines, trims, and drops empty pieces. For example, "Fix; New
        // map\n" becomes two lines, "•  Fix" and "•  New map". If nothing remains, nv_default is
        // shown instead.
        findViewById<TextView>(R.id.text).text = RemoteConfig.whatsNew.split(";", "\n")
            .map { it.trim() }.filter { it.isNotEmpty() }.let {
                if (it.isNotEmpty()) it.joinToString("\n") { l -> "•  $l" } else getString(R.string.nv_default)
            }

        val store = Store.of(this)
        val rustore = findViewById<TextView>(R.id.btnRustore)
        val site = findViewById<View>(R.id.btnSite)
        // Google Play relabels the store button and hides the site button. RuStore relabels it.
        // SITE hides it, leaving only the site button. Any other store keeps the layout's
        // defaults.
        when (store) {
            Store.GOOGLEPLAY -> { rustore.text = getString(R.string.nv_googleplay); site.visibility = View.GONE }
            Store.RUSTORE -> rustore.text = getString(R.string.nv_rustore)
            Store.SITE -> rustore.visibility = View.GONE
            else -> {}
        }
        // The label may change, but the click always goes to Store.openUpdate.
        rustore.setOnClickListener { Store.openUpdate(this) }
        site.setOnClickListener { open(RemoteConfig.siteUrl) }
        findViewById<View>(R.id.btnLater).setOnClickListener { finish() }
    }

    private fun open(url: String) {
        // Failure to open the URL is swallowed, so the tap simply does nothing.
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {}
    }
}
