/*
 * Turns each accessibility event from the courier app's packages into the window's visible text
 * and passes it to the offer pipeline. screenText walks the active window's node tree depth first
 * and falls back to the event's own text. onAccessibilityEvent then either gives a parsed offer to
 * OrderOfferCoordinator.handleOffer or calls clearOffer.
 */
package ru.calbelix.kd.plugin

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Читает экран приложения курьера (@xml/yandex_accessibility_config): экран оффера идёт в overlay,
 * любой другой экран снимает оффер.
 */
class YandexAccessibilityService : AccessibilityService() {

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        val pkg = event?.packageName?.toString() ?: return
        if (!AddressParser.isYandexCourierApp(pkg)) return
        val text = screenText(event)
        // Blank text returns without clearing, so an event with nothing readable leaves any shown
        // offer in place.
        if (text.isBlank()) return
        // An offer screen whose text fails to parse is treated like any other screen and clears
        // the offer.
        val offer = if (OrderOfferParser.isOrderOfferScreen(text)) OrderOfferParser.parseScreen(text) else null
        if (offer != null) {
            OrderOfferCoordinator.handleOffer(this, offer, "accessibility")
        } else {
            OrderOfferCoordinator.clearOffer(this)
        }
    }

    /** Visible text of the window, one node a line; the event's own text when no window is readable. */
    private fun screenText(event: AccessibilityEvent): String {
        val lines = mutableListOf<String>()
        fun collect(node: AccessibilityNodeInfo?) {
            node ?: return
            // Blank node texts are dropped so they add no empty lines to the joined text.
            node.text?.toString()?.takeIf { it.isNotBlank() }?.let { lines.add(it) }
            for (i in 0 until node.childCount) collect(node.getChild(i))
        }
        collect(rootInActiveWindow)
        // This fallback lets events whose lines were added to the event itself still reach the
        // parser when the window tree yields nothing.
        if (lines.isEmpty()) event.text.forEach { it?.toString()?.takeIf { s -> s.isNotBlank() }?.let(lines::add) }
        return lines.joinToString("\n")
    }

    override fun onInterrupt() {}
}
