/*
 * Holds at most one order handler and forwards each emitted JSONObject to it, dropping data while
 * no handler is set.
 */
package ru.calbelix.kd.plugin

import org.json.JSONObject

/**
 * Передаёт данные обнаруженного заказа зарегистрированному обработчику.
 */
class KdNativePluginBridge {

    private var emitOrder: ((JSONObject) -> Unit)? = null

    fun emitOrderDetected(data: JSONObject) {
        emitOrder?.invoke(data)
    }

    fun setOrderHandler(handler: (JSONObject) -> Unit) {
        emitOrder = handler
    }
}
