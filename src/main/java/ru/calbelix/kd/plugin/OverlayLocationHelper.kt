/*
 * Finds a user position as a latitude and longitude pair. Coordinates saved in KdPrefs win.
 * Otherwise, given fine or coarse location permission, it takes the newest last-known fix from the
 * GPS, network and passive providers, or null if none has one.
 */
package ru.calbelix.kd.plugin

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat

object OverlayLocationHelper {
    /**
     * Either a fine or a coarse grant alone is enough to return true.
     */
    fun hasLocationPerm(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    fun getLastLocation(ctx: Context): Pair<Double, Double>? {
        val lat = KdPrefs.userLat(ctx)
        val lon = KdPrefs.userLon(ctx)
        // Both saved values must be present, and a single saved value is ignored in favour of the
        // system providers.
        if (lat != null && lon != null) return Pair(lat, lon)
        if (!hasLocationPerm(ctx)) return null
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var best: Location? = null
        for (provider in listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER,
        )) {
            try {
                val loc = lm.getLastKnownLocation(provider) ?: continue
                // The newest fix by timestamp wins, whatever the provider order, and a provider
                // that throws SecurityException is simply skipped.
                if (best == null || loc.time > best.time) best = loc
            } catch (_: SecurityException) {
            }
        }
        best ?: return null
        return Pair(best.latitude, best.longitude)
    }
}
