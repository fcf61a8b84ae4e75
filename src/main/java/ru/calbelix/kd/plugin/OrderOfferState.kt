/*
 * Holds the state of the single current order offer in one process-wide object. beginOffer starts
 * a new offer with no price and loading on. setPrice stores the result and turns loading off.
 * clearOffer returns every field to idle. Each field is volatile, so a value written on one thread
 * is visible to readers on other threads.
 */
package ru.calbelix.kd.plugin

import android.service.notification.StatusBarNotification

/** Состояние заказа: оффер, идёт расчёт, готова цена. */
object OrderOfferState {
    @Volatile var offerFingerprint: String? = null
    @Volatile var activeNotificationKey: String? = null
    @Volatile var source: String? = null
    @Volatile var orderModeActive: Boolean = false
    @Volatile var priceRub: Int? = null
    @Volatile var priceLoading: Boolean = false
    /** Режим полёта включили мы. */
    @Volatile var airplaneEnabledByUs: Boolean = false

    val isActive: Boolean get() = orderModeActive

    fun matchesNotification(sbn: StatusBarNotification): Boolean {
        val key = NotificationTextExtractor.notificationKey(sbn)
        // True only while an offer is active, its source is "notification", and the key matches.
        // beginOffer sets activeNotificationKey to null, so this stays false until that key is
        // assigned.
        return orderModeActive && source == "notification" && key == activeNotificationKey
    }

    fun beginOffer(fingerprint: String, source: String) {
        offerFingerprint = fingerprint
        this.source = source
        activeNotificationKey = null
        orderModeActive = true
        priceRub = null
        priceLoading = true
    }

    fun setPrice(rub: Int?) {
        priceRub = rub
        priceLoading = false
    }

    fun clearOffer() {
        orderModeActive = false
        priceRub = null
        priceLoading = false
        offerFingerprint = null
        source = null
        activeNotificationKey = null
    }
}
