/*
 * Stores login data, overlay settings, the last coefficient strings, user location and activity
 * timestamps in one private SharedPreferences file. Typed getters supply defaults for missing
 * keys. Every write uses apply(), which updates the in-memory values at once and writes to disk
 * later. Server URLs are normalized on both save and read. The flags and timestamps come together
 * in shouldRunBackground, which the plugin checks before starting the widget service.
 */
package ru.calbelix.kd.plugin

import android.content.Context

/**
 * SharedPreferences для авторизации и настроек overlay.
 */
object KdPrefs {
    private const val FILE = "kd_native_prefs"
    private const val KEY_SESSION = "session_token"
    private const val KEY_SERVER = "server_url"
    private const val KEY_CITY = "city"
    private const val KEY_TARIFF = "tariff"
    // Overlay настройки
    private const val KEY_OVERLAY = "overlay_enabled"
    private const val KEY_OVERLAY_OPACITY = "overlay_opacity"
    private const val KEY_OVERLAY_NEAREST = "overlay_nearest"
    private const val KEY_OVERLAY_MAX = "overlay_max"
    private const val KEY_USER_LAT = "user_lat"
    private const val KEY_USER_LON = "user_lon"
    private const val KEY_LAST_APP_OPEN = "last_app_open_date"
    private const val KEY_LAST_YANDEX_PRO = "last_yandex_pro_at"
    private const val KEY_LOCATION_SHARING = "location_sharing"

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun save(ctx: Context, session: String, server: String, city: String, tariff: String) {
        prefs(ctx).edit()
            .putString(KEY_SESSION, session)
            .putString(KEY_SERVER, normalizeServer(server))
            .putString(KEY_CITY, city)
            .putString(KEY_TARIFF, tariff)
            .apply()
    }

    fun session(ctx: Context): String = prefs(ctx).getString(KEY_SESSION, "") ?: ""

    private const val PROD_SERVER = "https://www.prod-server.example"
    /**
     * Trims spaces and every trailing slash, so "  host//  " becomes "host". Null or blank input
     * yields PROD_SERVER, as does any URL containing the host fragment checked below, in any
     * letter case.
     */
    fun normalizeServer(url: String?): String {
        val u = (url ?: "").trim().trimEnd('/')
        if (u.isBlank()) return PROD_SERVER
        if (u.contains("old-server.example", ignoreCase = true)) return PROD_SERVER
        return u
    }
    /**
     * Normalizing on read as well means a blank stored value also yields PROD_SERVER.
     */
    fun server(ctx: Context): String = normalizeServer(prefs(ctx).getString(KEY_SERVER, PROD_SERVER) ?: PROD_SERVER)

    fun city(ctx: Context): String = prefs(ctx).getString(KEY_CITY, "") ?: ""

    fun tariff(ctx: Context): String = prefs(ctx).getString(KEY_TARIFF, "express") ?: "express"

    // ---- Overlay настройки ----

    fun setOverlayEnabled(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_OVERLAY, enabled).apply()
    }

    fun overlayEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_OVERLAY, false)

    fun setOverlayOpacity(ctx: Context, opacity: Float) {
        // The value is clamped to 0.25..1 on write and again on read, so 0.1 is stored as 0.25 and
        // 1.5 as 1.
        prefs(ctx).edit().putFloat(KEY_OVERLAY_OPACITY, opacity.coerceIn(0.25f, 1f)).apply()
    }

    fun overlayOpacity(ctx: Context): Float =
        prefs(ctx).getFloat(KEY_OVERLAY_OPACITY, 0.85f).coerceIn(0.25f, 1f)

    // ---- Последние КФ для overlay ----

    fun saveOverlayCoeffs(ctx: Context, nearest: String, max: String) {
        prefs(ctx).edit()
            .putString(KEY_OVERLAY_NEAREST, nearest)
            .putString(KEY_OVERLAY_MAX, max)
            .apply()
    }

    /**
     * "—" is returned when nothing has been saved, matching the plugin's defaults for these
     * arguments.
     */
    fun overlayNearest(ctx: Context): String =
        prefs(ctx).getString(KEY_OVERLAY_NEAREST, "—") ?: "—"

    fun overlayMax(ctx: Context): String =
        prefs(ctx).getString(KEY_OVERLAY_MAX, "—") ?: "—"

    // ---- Локация пользователя ----

    fun saveUserLocation(ctx: Context, lat: Double, lon: Double) {
        // Coordinates are stored as Float, so the getters return the Float widened to Double, not
        // the original Double. A timestamp key is written alongside them.
        prefs(ctx).edit()
            .putFloat(KEY_USER_LAT, lat.toFloat())
            .putFloat(KEY_USER_LON, lon.toFloat())
            .putLong("user_loc_at", System.currentTimeMillis())
            .apply()
    }

    fun userLat(ctx: Context): Double? {
        val p = prefs(ctx)
        // contains() tells a never-saved value (null) apart from a real 0.0 coordinate.
        if (!p.contains(KEY_USER_LAT)) return null
        return p.getFloat(KEY_USER_LAT, 0f).toDouble()
    }

    fun userLon(ctx: Context): Double? {
        val p = prefs(ctx)
        if (!p.contains(KEY_USER_LON)) return null
        return p.getFloat(KEY_USER_LON, 0f).toDouble()
    }

    fun setLocationSharingActive(ctx: Context, active: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_LOCATION_SHARING, active).apply()
    }

    fun locationSharingActive(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_LOCATION_SHARING, false)

    /** Отметить открытие приложения пользователем. */
    fun touchAppOpen(ctx: Context) {
        // The date string uses the device's default time zone. Locale.US keeps the digits ASCII,
        // so the string comparison in openedAppToday matches.
        val today = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date())
        prefs(ctx).edit()
            .putString(KEY_LAST_APP_OPEN, today)
            .putLong("last_app_open_at", System.currentTimeMillis())
            .apply()
    }

    fun openedAppToday(ctx: Context): Boolean {
        val today = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date())
        // Returns true only if touchAppOpen ran on the same local calendar day, and becomes false
        // after local midnight.
        return prefs(ctx).getString(KEY_LAST_APP_OPEN, "") == today
    }

    /** Запоминаем выход в онлайн на Яндекс.Про. */
    fun touchYandexPro(ctx: Context) {
        prefs(ctx).edit().putLong(KEY_LAST_YANDEX_PRO, System.currentTimeMillis()).apply()
    }

    fun yandexProWithin90Min(ctx: Context): Boolean {
        val last = prefs(ctx).getLong(KEY_LAST_YANDEX_PRO, 0L)
        // 0 means no timestamp has been recorded.
        if (last <= 0L) return false
        // 90 minutes is 5,400,000 ms. A touch 89 minutes ago returns true; one 91 minutes ago
        // returns false.
        return System.currentTimeMillis() - last <= 90 * 60 * 1000L
    }

    /**
     * Условия для работы в фоне:
     * есть сессия и одно из: overlay включён / пользователь шарит геолокацию
     * и сегодня открывал приложение / выход в онлайн на Яндекс.Про был не более 90 минут назад.
     */
    fun shouldRunBackground(ctx: Context): Boolean {
        // A blank session rules out background work even when the overlay is enabled. For example,
        // with a session set, overlay off, sharing on but the app not opened today, and a
        // touchYandexPro 30 minutes ago, the result is true via the last check.
        if (session(ctx).isBlank()) return false
        if (overlayEnabled(ctx)) return true
        if (locationSharingActive(ctx) && openedAppToday(ctx)) return true
        if (yandexProWithin90Min(ctx)) return true
        return false
    }
}
