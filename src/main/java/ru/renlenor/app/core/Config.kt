package ru.renlenor.app.core

/**
 * HOSTS order is the order Net.hosts tries them in. Pointer-file entries that repeat one of these
 * are dropped there.
 */
object Config {
    // перечисляются по ПРИОРИТЕТУ: сначала основная, потом запасная.
    val HOSTS = listOf(
        "https://api-primary.example/antiradar",
        "https://api-backup.example/antiradar",
    )

    // ссылка на файл-указатель с актуальным списком хостов.
    const val HOSTS_FILE_URL = "https://site.example/hosts.txt"
    // как часто проверять файл-указатель (в часах)
    const val HOSTS_FILE_CHECK_H = 24

    // контактные ссылки
    const val SITE_URL = "https://site.example/"
    const val RUSTORE_URL = "https://www.rustore.ru/catalog/app/ru.renlenor.app"
    const val GOOGLEPLAY_URL = "https://play.google.com/store/apps/details?id=ru.renlenor.app"
    const val TELEGRAM_URL = "https://t.me/+INVITE_PLACEHOLDER"
    const val SUPPORT_EMAIL = "support@mail.example"
    const val PRIVACY_URL = "https://site.example/privacy.html"

    // пути запросов, дописываются к адресу хоста
    const val PATH_CAMDB = "/camdb?fmt=2"
    /**
     * Paths are appended to each host URL verbatim, so they keep the leading slash, and a query
     * string travels with the path.
     */
    const val PATH_DBINFO = "/dbinfo"
    const val PATH_APPCONFIG = "/appconfig"

    /**
     * Net.open connects with the smaller of this and the caller's timeout, but reads with the
     * caller's full value. For example, a request for 10000 gives 3000 to connect and 10000 to
     * read.
     */
    const val CONNECT_TIMEOUT_MS = 3000
    // сколько не ответивший сервер держится в конце очереди
    const val PRIMARY_RETRY_MS = 600000L
    // раз в сколько часов обновлять базу камер
    const val UPDATE_PERIOD_HOURS = 24L
    const val ALARM_PERIOD_MS = 1000L

    const val RADAR_RANGE = 1000.0   // м, радиус голосовых предупреждений
    /**
     * Larger than RADAR_RANGE, so a camera shows on the map before it is within voice range.
     */
    const val SHOW_RANGE = 1500.0    // м, зона отображения на карте
    const val WARN_DIST = 600.0      // м, за сколько заранее предупреждать голосом
    const val WARN_DIST_SLOW = 150.0
    const val WARN_DIST_MID = 300.0
    const val WARN_DIST_MAX = 1200.0   // м, потолок
    const val WARN_DIST_VFAST = 800.0  // м, порог на быстрой езде
    const val WARN_VFAST_KMH = 130     // км/ч
    const val WARN_SLOW_KMH = 50
    const val WARN_FAST_KMH = 100
    const val PASS_DIST = 25.0

    const val INFO_QUIET_MS = 5000L

    const val CAPTURE_HOLD_MS = 2500L
    const val ANGRY_EXTRA_MS = 5000L
    const val AHEAD_ANGLE = 10.0              // целевая камера по курсу - в пределах этого угла
    const val AHEAD_LATERAL_M = 35.0
    const val AHEAD_KEEP_ANGLE = 45.0
    const val PASS_SAY_DIST = 40.0
    const val TOWN_SIGN_DIST = 100.0
    /**
     * At 90 km/h (25 m/s), 4.5 s covers 112.5 m.
     */
    const val SPEAK_LEAD_SEC = 4.5            // фраза должна успеть договорить до зоны
    const val REACTION_DELAY_MS = 5000L
    const val SCOLD_DELAY_FAST_MS = 10000L
    const val SCOLD_DELAY_MID_MS = 7000L
    const val SCOLD_DELAY_SLOW_MS = 5000L

    const val POST_LATERAL_M = 120.0
    const val SWITCH_GAIN_M = 50.0

    // реклама
    const val AD_BANNER_ROAD = "R-M-XXXXXXXX-5"
    const val AD_BANNER_UPDATE = "R-M-XXXXXXXX-4"
    const val AD_INTERSTITIAL = "R-M-XXXXXXXX-1"
    const val AD_REWARDED = "R-M-XXXXXXXX-3"
    const val AD_INTERSTITIAL_HOURS = 24L      // как часто показывать полноэкранную
    const val AD_APPOPEN = "R-M-XXXXXXXX-2"       // реклама при запуске (раз в N запусков)
    const val APPOPEN_EVERY = 3                   // каждый N-й запуск
    const val APPOPEN_WAIT_MS = 4000L             // сколько ждём загрузки, потом стартуем без неё
    /**
     * In hours: 168 h is 7 days.
     */
    const val NEW_VERSION_HOURS = 168

    /** кластеры: если камера лежит ближе этого к предыдущей - не озвучиваем повторно */
    const val CLUSTER_M = 60.0

    /** допуск превышения скорости; 0 - без запаса */
    const val OVER_TOLERANCE = 0

    /** усиление голоса над системной громкостью (дБ) */
    const val VOICE_BOOST_DB = 6.0
}
