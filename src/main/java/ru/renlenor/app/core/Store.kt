/*
 * Works out which store installed the app from the installer package name and keeps the answer for
 * the life of the process. openUpdate builds an ordered list of URLs for that store and opens the
 * first one that an activity accepts, with RemoteConfig.siteUrl as the last fallback.
 */
package ru.renlenor.app.core

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

/** Магазин, из которого установлено приложение. Определяется по пакету-установщику. */
enum class Store(val param: String, val title: String) {
    RUSTORE("rustore", "RuStore"),
    GOOGLEPLAY("googleplay", "Google Play"),
    SITE("site", "сайт");

    companion object {
        const val PKG_PLAY = "com.android.vending"
        const val PKG_RUSTORE = "ru.vk.store"

        /**
         * Volatile so other threads see the cached value; if two threads race, detect simply runs
         * twice.
         */
        @Volatile private var cached: Store? = null

        fun of(ctx: Context): Store {
            cached?.let { return it }
            val s = detect(ctx)
            cached = s
            return s
        }

        private fun detect(ctx: Context): Store {
            val installer = try {
                val pm: PackageManager = ctx.packageManager
                // API 30 and above use getInstallSourceInfo, older releases the deprecated call;
                // any exception yields null, which maps to SITE.
                if (Build.VERSION.SDK_INT >= 30)
                    pm.getInstallSourceInfo(ctx.packageName).installingPackageName
                else @Suppress("DEPRECATION") pm.getInstallerPackageName(ctx.packageName)
            } catch (_: Exception) { null }
            return when (installer) {
                PKG_PLAY -> GOOGLEPLAY
                PKG_RUSTORE -> RUSTORE
                else -> SITE
            }
        }

        /** Открывает страницу обновления: сначала в магазине установки, затем по
         *  ссылке из RemoteConfig, в конце — сайт. */
        fun openUpdate(ctx: Context) {
            val s = of(ctx)
            // An updateUrl is used only if it starts with "http"; otherwise the fixed Config URL
            // for the store applies.
            val siteUrl = RemoteConfig.updateUrl.takeIf { it.startsWith("http") }
            val tries = when (s) {
                GOOGLEPLAY -> listOf("market://details?id=${ctx.packageName}",
                    siteUrl ?: Config.GOOGLEPLAY_URL)
                RUSTORE -> listOf("rustore://apps.rustore.ru/app/${ctx.packageName}",
                    siteUrl ?: Config.RUSTORE_URL)
                SITE -> listOf(siteUrl ?: RemoteConfig.siteUrl)
            }
            // If every startActivity throws, the method returns without opening anything.
            for (url in tries + RemoteConfig.siteUrl) {
                try {
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    return
                } catch (_: Exception) { /* не открылось — пробуем следующий */ }
            }
        }
    }
}
