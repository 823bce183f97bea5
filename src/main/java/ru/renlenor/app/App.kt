/*
 * Runs once per process at startup: it loads the stored RemoteConfig, initializes Net, and only
 * then starts the background config fetch.
 */
package ru.renlenor.app

import android.app.Application
import ru.renlenor.app.core.Net
import ru.renlenor.app.core.RemoteConfig

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        RemoteConfig.load(this)
        Net.init(this)
        RemoteConfig.fetchInBackground(this)   // тихо подтянуть актуальный конфиг
    }
}
