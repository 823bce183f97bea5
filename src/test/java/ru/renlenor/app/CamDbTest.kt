/*
 * Imports six generated cameras into CamDb and checks that near with 500 m returns exactly the
 * three inside the 1000 × 1000 m square around the point.
 */
package ru.renlenor.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.renlenor.app.data.CamDb
import ru.renlenor.app.data.Geo

@RunWith(RobolectricTestRunner::class)
class CamDbTest {
    @Test fun nearReturnsOnlyCamerasInSquare() {
        val lat = 55.9
        val lon = 37.5
        // камера в n метрах к северу и e метрах к востоку
        fun at(n: Double, e: Double) =
            "${Geo.offset(lat, lon, 0.0, n).first},${Geo.offset(lat, lon, 90.0, e).second},1,60,0"
        val rows = listOf(at(0.0, 0.0), at(450.0, 450.0), at(-450.0, -450.0),   // в квадрате 1000×1000 м
            at(550.0, 0.0), at(0.0, -550.0), at(-600.0, 600.0))                 // вне его
        CamDb(TestHost.app).use { db ->
            db.importFrom(("version=1\n" + rows.joinToString("\n")).reader().buffered())
            // The assertion expects ids in import order, so ids 1 to 3 are the three rows inside
            // the square.
            assertEquals(listOf(1L, 2L, 3L), db.near(lat, lon, 500.0).map { it.id }.sorted())
        }
    }
}
