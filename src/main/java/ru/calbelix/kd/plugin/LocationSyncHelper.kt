/*
 * Reads the device's location and reports it, along with activity events, to a server as JSON POST
 * requests that carry the session token in a header. syncNow runs acquireLocation, then
 * KdPrefs.saveUserLocation, then postLocation. postActivity calls KdPrefs for some event types and
 * then posts the type. Both public senders do nothing for a blank session, and every request goes
 * through postJson.
 */
package ru.calbelix.kd.plugin

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch

import org.json.JSONObject

object LocationSyncHelper {
    private const val TAG = "KdLocation"

    fun syncNow(ctx: Context, session: String, server: String) {
        if (session.isBlank()) return
        // Without a location the sync stops here, so nothing is saved and nothing is posted.
        val loc = acquireLocation(ctx) ?: return
        // Saving comes before posting, so a (0.0, 0.0) pair is still saved even though
        // postLocation drops it.
        KdPrefs.saveUserLocation(ctx, loc.first, loc.second)
        postLocation(server, session, loc.first, loc.second)
    }

    fun postActivity(ctx: Context, server: String, session: String, type: String) {
        if (session.isBlank()) return
        when (type) {
            "widget_on", "app_open" -> KdPrefs.touchAppOpen(ctx)
            "yandex_pro" -> KdPrefs.touchYandexPro(ctx)
        }
        val body = JSONObject().apply { put("type", type) }
        postJson(server, session, "/api/location/activity", body)
    }

    private fun postLocation(server: String, session: String, lat: Double, lon: Double) {
        // Both coordinates exactly zero count as no fix and are not sent, but (0.0, 12.5) still
        // goes out.
        if (lat == 0.0 && lon == 0.0) return
        val body = JSONObject().apply {
            put("lat", lat)
            put("lon", lon)
            put("sharing_enabled", true)
        }
        postJson(server, session, "/api/location/update", body)
    }

    /**
     * Tries the last known location first. Otherwise it asks each enabled GPS or network provider
     * for one update and blocks the calling thread until a fix arrives or 8 seconds pass. Without
     * a fix it falls back to the last known location again.
     */
    fun acquireLocation(ctx: Context): Pair<Double, Double>? {
        OverlayLocationHelper.getLastLocation(ctx)?.let { return it }
        if (!OverlayLocationHelper.hasLocationPerm(ctx)) return null
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var result: Pair<Double, Double>? = null
        val latch = CountDownLatch(1)
        val mainHandler = Handler(Looper.getMainLooper())
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                result = location.latitude to location.longitude
                // removeUpdates drops this listener from every provider it was registered with, so
                // a second provider's later fix is not delivered.
                try { lm.removeUpdates(this) } catch (_: Exception) {}
                latch.countDown()
            }
            override fun onStatusChanged(p: String?, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(p: String) {}
            override fun onProviderDisabled(p: String) {}
        }
        try {
            // If neither provider is enabled, nothing is registered and only the timer below
            // releases the latch, after the full 8 seconds.
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .filter { lm.isProviderEnabled(it) }
                .forEach { lm.requestSingleUpdate(it, listener, Looper.getMainLooper()) }
            // Give up waiting for a fix after 8 seconds
            mainHandler.postDelayed({
                if (latch.count > 0) {
                    try { lm.removeUpdates(listener) } catch (_: Exception) {}
                    latch.countDown()
                }
            }, 8000)
            latch.await()
        } catch (e: Exception) {
            Log.w(TAG, "acquireLocation: ${e.message}")
        }
        return result ?: OverlayLocationHelper.getLastLocation(ctx)
    }

    /**
     * Returns true only for a 2xx status. Connection, write and status failures are logged and
     * give false, and the connection is always disconnected. The callers here ignore the result.
     */
    private fun postJson(server: String, session: String, path: String, body: JSONObject): Boolean {
        val url = URL("$server$path")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 12000
            readTimeout = 20000
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-Session-Token", session)
            setRequestProperty("X-Native-Client", "capacitor")
        }
        return try {
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            conn.responseCode in 200..299
        } catch (e: Exception) {
            Log.w(TAG, "postJson $path: ${e.message}")
            false
        } finally {
            conn.disconnect()
        }
    }
}
