package ru.renlenor.app

import android.Manifest
import com.sun.net.httpserver.HttpServer
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import ru.renlenor.app.core.RemoteConfig

/** Роль телефона в тестах и при запуске: звук, разрешения, сервер камер на этой машине. */
object TestHost {
    val app get() = RuntimeEnvironment.getApplication()

    /** MediaPlayer под Robolectric: каждый клип «звучит» 300 мс. */
    fun sound() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }

    fun grantLocation() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    /** Заглушка сервера камер из stubs/camserver (или из dir) на свободном порту. */
    fun server(dir: Path = Path.of("stubs/camserver")): HttpServer = CamServer.start(0, dir)

    /** Сохранённый список серверов указывает на этот компьютер. */
    fun pointAt(vararg servers: HttpServer) {
        val hosts = servers.joinToString(",") { "http://127.0.0.1:${it.address.port}/antiradar" }
        app.getSharedPreferences("sh_remote", 0).edit().putString("hosts", hosts).commit()
        RemoteConfig.load(app)
    }

    /** Крутит главный поток, пока не выполнится cond (фоновые потоки идут в реальном времени). */
    fun waitFor(timeoutMs: Long = 10_000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            if (cond()) return true
            Thread.sleep(20)
        }
        return cond()
    }
}
