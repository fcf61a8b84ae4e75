/*
 * Filters posted notifications down to the courier app's packages and sends each one down two
 * independent paths. The first is an offer check that drives OrderOfferCoordinator and records the
 * notification's key in OrderOfferState. The second is an address check that emits orderDetected
 * through KdNativePlugin.orderBridge. The stored key is what lets onNotificationRemoved clear the
 * offer only when that offer's own notification goes away.
 */
package ru.calbelix.kd.plugin

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import org.json.JSONObject

/**
 * Читает уведомления приложений курьера: оффер заказа идёт в overlay, адрес заказа — в веб-слой
 * (событие orderDetected). Other apps' notifications are ignored.
 */
class KdNotificationListener : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (!AddressParser.isYandexCourierApp(sbn.packageName)) return
        val extras = sbn.notification.extras
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        val text = NotificationTextExtractor.extract(extras)

        // Dismissal is tested first, so a text that matches both the dismissal and the offer
        // checks clears the offer instead of showing one.
        if (OrderOfferParser.isOrderDismissed(text)) {
            OrderOfferCoordinator.clearOffer(this)
        } else if (OrderOfferParser.isOrderOfferNotification(title, text)) {
            OrderOfferParser.parse(title, text)?.let { offer ->
                OrderOfferCoordinator.handleOffer(this, offer, "notification")
                // The key is stored only after handleOffer and only when parse returns an offer; a
                // null parse does not touch the stored key.
                OrderOfferState.activeNotificationKey = NotificationTextExtractor.notificationKey(sbn)
            }
        }

        // This is not an else branch: one notification can both open an offer and carry an
        // address, and address-only notifications still reach the web layer.
        if (AddressParser.isValidOrderAddress(title, text)) {
            KdNativePlugin.orderBridge.emitOrderDetected(JSONObject().apply {
                put("sourceApp", sbn.packageName)
                put("title", title)
                put("body", text)
                put("address", AddressParser.extractAddress(title, text))
                put("notifiedAt", sbn.postTime)
            })
        }
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        if (OrderOfferState.matchesNotification(sbn)) OrderOfferCoordinator.clearOffer(this)
    }
}
