/*
 * Estimates an order total in rubles for a parsed offer. It reads session, server, city and tariff
 * from KdPrefs. When a session exists, it posts the offer to the server's order-estimate endpoint.
 * It falls back to a local formula when the city is blank, there is no session, or the server
 * gives no usable total.
 */
package ru.calbelix.kd.plugin

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Расчёт итога по адресам заказа: сервер КД или локальная заглушка. */
object OrderPriceCalculator {
    private const val TAG = "KdOrderPrice"

    /**
     * Runs estimate on a new thread, and onResult is called on that same background thread, not
     * the main thread.
     */
    fun estimateAsync(ctx: Context, offer: OrderOfferParser.OrderOffer, onResult: (Int?) -> Unit) {
        Thread {
            onResult(estimate(ctx, offer))
        }.start()
    }

    fun estimate(ctx: Context, offer: OrderOfferParser.OrderOffer): Int? {
        val session = KdPrefs.session(ctx)
        // Trailing slashes are trimmed so that a server value ending in "/" still leaves a single
        // slash before "api" in the URL.
        val server = KdPrefs.server(ctx).trimEnd('/')
        val city = KdPrefs.city(ctx)
        val tariff = KdPrefs.tariff(ctx)

        if (city.isBlank()) {
            Log.w(TAG, "no city for estimate")
            return localFallback(offer)
        }

        if (session.isNotBlank()) {
            // A null here covers network errors, non-2xx codes, ok false or a total not above
            // zero, and all of these fall through to the local estimate.
            fetchFromServer(server, session, city, tariff, offer)?.let { return it }
        }
        return localFallback(offer)
    }

    private fun fetchFromServer(
        server: String,
        session: String,
        city: String,
        tariff: String,
        offer: OrderOfferParser.OrderOffer,
    ): Int? {
        val url = URL("$server/api/native/order-estimate")
        val body = JSONObject().apply {
            put("city", city)
            put("tariff", tariff)
            put("surge_rub", offer.surgeRub)
            put("door_to_door", offer.doorToDoor)
            put("addresses", JSONArray(offer.addresses))
        }
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 12000
            readTimeout = 18000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("X-Session-Token", session)
            setRequestProperty("X-Native-Client", "capacitor")
        }
        return try {
            conn.outputStream.use { out ->
                out.write(body.toString().toByteArray(Charsets.UTF_8))
            }
            val code = conn.responseCode
            if (code !in 200..299) return null
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(text)
            // A reply counts only with ok true and a positive total, and a missing or zero total
            // becomes null so that estimate uses the fallback.
            if (!json.optBoolean("ok", false)) return null
            val total = json.optInt("total", 0)
            if (total > 0) total else null
        } catch (e: Exception) {
            Log.w(TAG, "server estimate: ${e.message}")
            null
        } finally {
            // Runs on every path, including the early returns inside try.
            conn.disconnect()
        }
    }

    /** Грубая оценка без вызова API. */
    private fun localFallback(offer: OrderOfferParser.OrderOffer): Int {
        // Example: surge 100 with door-to-door and 3 addresses gives 100 + 57 + 3 × DOOR_RATE_RUB,
        // and without door-to-door it gives 100 + 57 = 157.
        val svc = if (offer.doorToDoor) offer.addresses.size * OrderOfferParser.DOOR_RATE_RUB else 0
        return offer.surgeRub + 57 + svc
    }
}
