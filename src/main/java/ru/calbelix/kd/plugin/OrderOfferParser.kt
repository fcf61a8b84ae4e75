/*
 * Recognises new-order offers in screen text or in a notification title and body, and turns them
 * into an OrderOffer. Both recognisers can fall back on parseInternal, which accepts text only
 * when at least two addresses survive filtering. Addresses are gathered in three passes of falling
 * strictness, and the next pass runs only while fewer than two have been found. The point count
 * and the surcharge are then read from the same text. The object holds only compiled patterns, and
 * each call builds its own local lists.
 */
package ru.calbelix.kd.plugin

import java.util.regex.Pattern

/**
 * Парсинг уведомлений/экрана о новом заказе.
 */
object OrderOfferParser {

    /**
     * Parse result: addresses are unique ignoring case, in screen order, and there are at least
     * two. surgeRub is 0 when no usable "+N ₽" amount is present.
     */
    data class OrderOffer(
        val addresses: List<String>,
        val surgeRub: Int,
        val doorToDoor: Boolean,
        val pointCount: Int
    )

    /**
     * Per-point door-to-door rate. extractSurgeRub drops amounts equal to this rate or to
     * max(addresses, points) times it.
     */
    const val DOOR_RATE_RUB = 10

    // Кол-во точек («N точек») — не путать с "2 получения, 2 вручения"
    private val POINTS_TITLE = Pattern.compile("""(?i)(\d+)\s+точ""")
    /**
     * Matches "+N" followed by ₽, Cyrillic р or Latin p, so "+ 150 р" yields 150.
     */
    private val SURGE_RUB = Pattern.compile("""(?i)\+\s*(\d+)\s*[₽рp]""", Pattern.UNICODE_CASE)
    private val POINTS_SUMMARY = Pattern.compile("""(?i)^\d+\s+получени[ея]\s*,\s*\d+\s+вручени[ея]\s*$""", Pattern.UNICODE_CASE)
    private val SECTION_PICKUP = Pattern.compile("""(?i)получени[ея][\s:—–\-]+(.+)""", Pattern.UNICODE_CASE)
    private val SECTION_DELIVERY = Pattern.compile("""(?i)вручени[ея][\s:—–\-]+(.+)""", Pattern.UNICODE_CASE)
    /**
     * A bare section label with nothing after it. Lines like this are skipped by the same-line
     * pass and end the look-ahead in parseLabelAddressLines.
     */
    private val LABEL_PICKUP_ONLY = Pattern.compile("""(?i)^получени[ея]\s*:?\s*$""")
    private val LABEL_DELIVERY_ONLY = Pattern.compile("""(?i)^вручени[ея]\s*:?\s*$""")

    /**
     * Substring check on the lowercased text, where any single keyword is enough. It runs first in
     * isOrderOfferScreen, so a dismissed screen is rejected even if it still lists addresses.
     */
    fun isOrderDismissed(text: String): Boolean {
        val lower = text.lowercase()
        return lower.contains("пропущ") ||
            lower.contains("пропуск") ||
            lower.contains("отклон") ||
            lower.contains("не успе") ||
            lower.contains("заказ уш") ||
            lower.contains("взял другой") ||
            lower.contains("следующий заказ")
    }

    fun isOrderOfferScreen(text: String): Boolean {
        if (isOrderDismissed(text)) return false
        val t = text.lowercase()
        if (AddressParser.isNotificationJunk(t)) return false
        // A notification-related text with neither section word is rejected before any parsing.
        if (t.contains("уведомлен") && !t.contains("получени") && !t.contains("вручени")) return false
        if (t.contains("принять") && (t.contains("получени") || t.contains("вручени"))) return true
        if (t.contains("получени") && t.contains("вручени")) return true
        if (POINTS_TITLE.matcher(text).find() && t.contains("получени")) return true
        return parseInternal(text) != null
    }

    /**
     * Уведомление о новом заказе (заголовок + тело).
     * Признаки: «Принять», получения/вручения, N точек.
     */
    fun isOrderOfferNotification(title: String, body: String): Boolean {
        val combined = "$title\n$body".lowercase()
        // Unlike the screen check, this applies no dismissal or junk filtering. "Принять" plus one
        // section word is enough on its own.
        if (combined.contains("принять") && (combined.contains("получени") || combined.contains("вручени"))) {
            return true
        }
        if (combined.contains("получени") && combined.contains("вручени")) {
            return parse(title, body) != null
        }
        // The "N точ" title is searched only in the title, not in the body.
        if (POINTS_TITLE.matcher(title).find() && combined.contains("получени")) {
            return parse(title, body) != null
        }
        return false
    }

    fun parseScreen(text: String): OrderOffer? = parseInternal(text)

    /**
     * Joining with a newline lets the line-based passes treat the title and the body as separate
     * lines.
     */
    fun parse(title: String, body: String): OrderOffer? = parseInternal("$title\n$body")

    private fun parseInternal(text: String): OrderOffer? {
        val addresses = extractAddressesInOrder(text)
        // A text with fewer than two accepted addresses is not treated as an offer.
        if (addresses.size < 2) return null

        val lower = text.lowercase()
        val doorToDoor = lower.contains("от двери до двери")
        val pointsTitle = POINTS_TITLE.matcher(text)
        // The first "N точ" match wins, so "3 точки" gives 3 even with 2 addresses. A number too
        // large for Int falls back to the address count.
        val pointCount = if (pointsTitle.find()) {
            pointsTitle.group(1)?.toIntOrNull() ?: addresses.size
        } else {
            addresses.size
        }

        val surge = extractSurgeRub(text, doorToDoor, addresses.size, pointCount)
        return OrderOffer(
            addresses = addresses,
            surgeRub = surge,
            doorToDoor = doorToDoor,
            pointCount = pointCount
        )
    }

    private fun extractSurgeRub(text: String, doorToDoor: Boolean, addressCount: Int, pointCount: Int): Int {
        val matcher = SURGE_RUB.matcher(text)
        val amounts = mutableListOf<Int>()
        // Collects every positive amount in the text. Zero and unparsable values are ignored.
        while (matcher.find()) {
            val v = matcher.group(1)?.toIntOrNull()
            if (v != null && v > 0) amounts.add(v)
        }
        if (doorToDoor && amounts.isNotEmpty()) {
            // Example: door-to-door, 2 addresses, pointCount 3 gives doorRate 30. Amounts [10, 30,
            // 120] give 120, and amounts [10, 30] give 0.
            val doorRate = maxOf(addressCount, pointCount) * DOOR_RATE_RUB
            // Надбавки тарифа «от двери до двери» не считаются сюрджем
            return amounts.filter { it != DOOR_RATE_RUB && it != doorRate }.maxOrNull() ?: 0
        }
        return amounts.maxOrNull() ?: 0
    }

    /**
     * Адреса в том же порядке, что на экране: получения → вручения.
     */
    private fun extractAddressesInOrder(text: String): List<String> {
        val result = mutableListOf<String>()
        val seen = mutableSetOf<String>()

        // Accepts an address only if, after cleaning, it is at least 6 chars long, has a house
        // number, is not junk and has street markers. The lowercase key keeps the first spelling
        // of duplicates that differ only in case.
        fun addAddress(raw: String) {
            val clean = AddressParser.cleanAddress(raw)
            if (clean.length < 6 || !AddressParser.hasHouseNumber(clean)) return
            if (!looksLikeRealAddress(clean)) return
            val key = clean.lowercase()
            if (seen.add(key)) result.add(clean)
        }

        // Results accumulate across passes, so addresses found by an earlier pass stay first.
        parseLabelAddressLines(text, ::addAddress)
        if (result.size >= 2) return result

        extractFromSectionLabels(text, ::addAddress)
        if (result.size >= 2) return result

        // Fallback pass: fragments split on line breaks, bullets, pipes, dashes and arrows.
        // Fragments shorter than 8 chars and count summaries are skipped.
        for (part in text.split("\n", "•", "|", "—", "–", "→")) {
            val p = part.trim()
            if (p.length < 8 || isPointsSummaryLine(p)) continue
            val lower = p.lowercase()
            if (lower.startsWith("получени") || lower.startsWith("вручени")) {
                // Takes the text after the first colon, then after an em dash if one remains.
                val addressPart = p.substringAfter(":", p)
                    .substringAfter("—")
                    .trim()
                // A label without a colon leaves addressPart equal to p, so it is not fed in as an
                // address.
                if (addressPart != p) addAddress(addressPart)
                continue
            }
            // An unlabelled fragment is tried only if it has street markers.
            if (AddressParser.hasStreetMarkers(lower)) addAddress(p)
        }

        return result
    }

    private fun looksLikeRealAddress(addr: String): Boolean {
        if (AddressParser.isJunkAddress(addr)) return false
        return AddressParser.hasStreetMarkers(addr.lowercase())
    }

    /**
     * Address on the same line as its label, e.g. "Получение: ул. Ленина, 5" gives "ул. Ленина,
     * 5". One line can yield both a pickup and a delivery address.
     */
    private fun extractFromSectionLabels(text: String, addAddress: (String) -> Unit) {
        for (line in text.split("\n")) {
            val trimmed = line.trim()
            if (trimmed.isEmpty()) continue
            if (isPointsSummaryLine(trimmed)) continue
            // Bare labels carry no address on their own line and are left to
            // parseLabelAddressLines.
            if (LABEL_PICKUP_ONLY.matcher(trimmed).matches() || LABEL_DELIVERY_ONLY.matcher(trimmed).matches()) continue
            val pickupMatcher = SECTION_PICKUP.matcher(trimmed)
            if (pickupMatcher.find()) addAddress(pickupMatcher.group(1) ?: "")
            val deliveryMatcher = SECTION_DELIVERY.matcher(trimmed)
            if (deliveryMatcher.find()) addAddress(deliveryMatcher.group(1) ?: "")
        }
    }

    /** «2 получения, 2 вручения» или «2 точки» — строка-сводка, не адрес */
    private fun isPointsSummaryLine(line: String): Boolean {
        val t = line.trim()
        // POINTS_SUMMARY is anchored, so the whole line must be a count summary such as "2
        // получения, 2 вручения".
        return POINTS_SUMMARY.matcher(t).matches() ||
            POINTS_TITLE.matcher(t).matches()
    }

    /**
     * Получения: / адрес строкой ниже; Вручения: / адрес строкой ниже
     */
    private fun parseLabelAddressLines(text: String, addAddress: (String) -> Unit) {
        // Blank lines are dropped, so "the line below" means the next non-empty line.
        val lines = text.split("\n").map { it.trim() }.filter { it.isNotEmpty() }
        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            val lower = line.lowercase()
            // A line is also treated as a label if it starts with the section word, has no house
            // number and is under 20 chars.
            val pickupOnly = LABEL_PICKUP_ONLY.matcher(line).matches() ||
                (lower.startsWith("получени") && !AddressParser.hasHouseNumber(line) && line.length < 20)
            val deliveryOnly = LABEL_DELIVERY_ONLY.matcher(line).matches() ||
                (lower.startsWith("вручени") && !AddressParser.hasHouseNumber(line) && line.length < 20)
            if (pickupOnly || deliveryOnly) {
                var added = false
                var j = i + 1
                // Looks forward until the next bare label, an accept button, door-to-door text or
                // a surge amount. The first line of at least 6 chars goes to addAddress even if it
                // is rejected there, and scanning resumes after it.
                while (j < lines.size) {
                    val next = lines[j]
                    val nextLower = next.lowercase()
                    if (LABEL_PICKUP_ONLY.matcher(next).matches() || LABEL_DELIVERY_ONLY.matcher(next).matches()) break
                    if (nextLower.contains("принять") || nextLower.contains("от двери") ||
                        SURGE_RUB.matcher(next).find()
                    ) break
                    if (next.length >= 6) {
                        addAddress(next)
                        i = j + 1
                        added = true
                        break
                    }
                    j++
                }
                // When no candidate was taken, scanning resumes at the line right after the label.
                if (added) continue
            }
            i++
        }
    }
}
