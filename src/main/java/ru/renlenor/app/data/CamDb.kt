/*
 * Keeps a camera directory in one SQLite table and reads it back for nearby-camera lookups.
 * importFrom replaces the table's rows from a text file inside one transaction, and near() pulls a
 * latitude/longitude box through the two column indexes. demoSet builds sample cameras from Geo
 * offsets without touching the database.
 */
package ru.renlenor.app.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.BufferedReader

/**
 * SQLite-обёртка справочника камер.
 * Таблица cams(id, lat, lon, type, lim, dir).
 */
class CamDb(ctx: Context) : SQLiteOpenHelper(ctx.applicationContext, "cams.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE cams (id INTEGER PRIMARY KEY, lat REAL, lon REAL, type INTEGER, lim INTEGER, dir INTEGER)")
        // The lat and lon indexes serve the two BETWEEN ranges in near().
        db.execSQL("CREATE INDEX idx_lat ON cams(lat)")
        db.execSQL("CREATE INDEX idx_lon ON cams(lon)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any version change drops every camera, so the data must be imported again.
        db.execSQL("DROP TABLE IF EXISTS cams"); onCreate(db)
    }

    fun count(): Int {
        readableDatabase.rawQuery("SELECT COUNT(*) FROM cams", null)
            .use { c -> if (c.moveToFirst()) return c.getInt(0) }
        return 0
    }

    /**
     * Импорт из текстового файла (lat,lon,type,limit,dir через запятую) с первой строкой-заголовком
     * (пары key=value через запятую, версия — version=N).
     * Возвращает (версия файла, число загруженных). Меньше [minRows] строк — старые строки остаются.
     */
    fun importFrom(reader: BufferedReader, minRows: Int = 0): Pair<Int, Int> {
        val header = reader.readLine() ?: error("пустой файл базы")
        var version = 0
        // Header keys are not trimmed: "count=5,version=7" gives 7, " version=7" is not matched, a
        // non-numeric value gives 0, and the last version key wins.
        for (p in header.split(',')) {
            val kv = p.split('=')
            if (kv.size == 2 && kv[0] == "version")
                version = kv[1].trim().toIntOrNull() ?: 0
        }
        val db = writableDatabase
        db.beginTransaction()
        try {
            // The delete stays pending in the transaction, so a rollback at endTransaction brings
            // the old rows back.
            db.execSQL("DELETE FROM cams")
            val st = db.compileStatement(
                "INSERT INTO cams(id,lat,lon,type,lim,dir) VALUES(?,?,?,?,?,?)")
            var n = 0
            var line = reader.readLine()
            while (line != null) {
                val f = line.split(',')
                // Lines with fewer than two fields or unparsable coordinates are skipped and not
                // counted.
                if (f.size >= 2) {
                    val lat = f[0].toDoubleOrNull()
                    val lon = f[1].toDoubleOrNull()
                    if (lat != null && lon != null) {
                        n += 1
                        // Ids are renumbered from 1 in accepted-line order rather than read from
                        // the file.
                        st.bindLong(1, n.toLong())
                        st.bindDouble(2, lat); st.bindDouble(3, lon)
                        // Missing or non-integer fields fall back to type 1, limit 0 and dir -1,
                        // so "55.7,37.6" stores (1, 0, -1).
                        st.bindLong(4, (f.getOrNull(2)?.toIntOrNull() ?: 1).toLong())
                        st.bindLong(5, (f.getOrNull(3)?.toIntOrNull() ?: 0).toLong())
                        st.bindLong(6, (f.getOrNull(4)?.toIntOrNull() ?: -1).toLong())
                        st.executeInsert()
                    }
                }
                line = reader.readLine()
            }
            // Below minRows nothing is committed and the old rows stay, yet n is still returned,
            // so callers must compare it themselves.
            if (n >= minRows) db.setTransactionSuccessful()
            return version to n
        } finally {
            db.endTransaction()
        }
    }

    /** Камеры в квадрате вокруг точки, половина стороны = radiusM метров. */
    fun near(lat: Double, lon: Double, radiusM: Double): List<Camera> {
        val dLat = radiusM * Geo.LAT_DEG_PER_METER
        // A degree of longitude spans fewer meters away from the equator, so its half-width is
        // scaled by the current latitude.
        val dLon = radiusM * Geo.lonDegPerMeter(lat)
        val out = ArrayList<Camera>()
        // The box is square, so cameras near its corners can lie up to about 1.41 × radiusM away.
        readableDatabase.rawQuery(
            "SELECT id,lat,lon,type,lim,dir FROM cams WHERE lat BETWEEN ? AND ? AND lon BETWEEN ? AND ?",
            arrayOf((lat - dLat).toString(), (lat + dLat).toString(),
                (lon - dLon).toString(), (lon + dLon).toString())
        ).use { c ->
            while (c.moveToNext()) out.add(
                Camera(c.getLong(0), c.getDouble(1), c.getDouble(2),
                    c.getInt(3), c.getInt(4), c.getInt(5))
            )
        }
        return out
    }

    /**
     * Демо-набор: три камеры по курсу (азимут 0°) от заданной точки
     * и одна в стороне (азимут 70°).
     */
    fun demoSet(lat: Double, lon: Double): List<Camera> {
        fun off(b: Double, d: Double) = Geo.offset(lat, lon, b, d)
        val c1 = off(0.0, 900.0)
        val c2 = off(0.0, 2600.0)
        val c3 = off(0.0, 4200.0)
        val cb = off(70.0, 600.0)
        // Negative ids keep demo cameras apart from imported ones, which start at 1.
        return listOf(
            Camera(-1, c1.first, c1.second, 1, 60, 180),
            Camera(-2, c2.first, c2.second, 2, 90, 180),
            Camera(-3, c3.first, c3.second, 1, 40, 180),
            Camera(-4, cb.first, cb.second, 1, 60, -1)
        )
    }
}
