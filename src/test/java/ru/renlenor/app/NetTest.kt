/*
 * Checks how Net.open picks among saved hosts: three loopback URLs (one answering 502, one closed
 * port, one working server from TestHost.server) are saved as "hosts" in sh_remote and reloaded
 * into RemoteConfig. Each attempted source label is collected through onTry. The test expects the
 * two built-in sources first, then the list in saved order until the working host answers 200.
 * Net.hosts must then put the working host ahead of the failing ones, so the second call tries it
 * first among the list entries.
 */
package ru.renlenor.app

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.renlenor.app.core.Net
import ru.renlenor.app.core.RemoteConfig

/** Работа 3: выбор сервера в Net.open. */
@RunWith(RobolectricTestRunner::class)
class NetTest {
    @Test fun failingHostsMoveToTheBack() {
        val lo = InetAddress.getLoopbackAddress()
        // Port 0 lets the system choose a free port; length -1 sends the 502 with no body.
        val bad = HttpServer.create(InetSocketAddress(lo, 0), 0).apply {      // бэк за nginx лежит
            createContext("/") { it.sendResponseHeaders(502, -1); it.close() }
            start()
        }
        // The socket is bound and closed at once, so the port stays free and connections to it are
        // refused.
        val closed = ServerSocket(0, 1, lo).use { it.localPort }              // никто не слушает
        val good = TestHost.server()
        try {
            val list = listOf(bad.address.port, closed, good.address.port).map { "http://127.0.0.1:$it/antiradar" }
            TestHost.app.getSharedPreferences("sh_remote", 0).edit().putString("hosts", list.joinToString(",")).commit()
            RemoteConfig.load(TestHost.app)
            val tried = ArrayList<String>()
            fun open() = Net.open("/dbinfo", 2000, onTry = { tried += it }).run { assertEquals(200, responseCode); disconnect() }
            open()
            // Compared as a set, so the order of the two built-in attempts is not checked.
            assertEquals(setOf("1 бэк", "2 бэк"), tried.take(2).toSet())      // сначала встроенные
            assertEquals(listOf("1 бэк из листа", "2 бэк из листа", "3 бэк из листа"), tried.drop(2))
            assertEquals("3 бэк из листа", Net.lastSource)
            // The working host moves to the front while the two failing ones keep their order.
            assertEquals(listOf(list[2], list[0], list[1]), Net.hosts().drop(2).map { it.url })
            tried.clear()
            open()
            assertEquals(listOf("3 бэк из листа"), tried.drop(2))
        } finally {
            // Only the two HttpServers need stopping; the closed port holds nothing.
            bad.stop(0); good.stop(0)
        }
    }
}
