/*
 * Decides whether a notification's title and body describe a delivery order and pulls a street
 * address out of them. extractAddress tries several sources in turn: labelled prefixes, then the
 * street pattern, then fragments containing address markers, and finally a length-scored pick
 * among body lines. Every candidate passes through cleanAddress. hasHouseNumber and isJunkAddress
 * reject point counters, status phrases and launcher or notification-shade text.
 * isValidOrderAddress chains the keyword check, extraction and the house-number check.
 */
package ru.calbelix.kd.plugin

import java.util.regex.Pattern

object AddressParser {
    /**
     * Exact package names; isYandexCourierApp checks this set before its substring fallback.
     */
    private val YANDEX_PACKAGES = setOf(
        "ru.yandex.taximeter",
        "ru.yandex.lavka.courier",
        "com.yandex.lavka.courier",
        "ru.yandex.market.courier",
        "ru.yandex.delivery.courier",
        "com.yandex.courier",
    )

    /**
     * Matched as plain substrings of the lowercased text, so the stem "доставк" covers every case
     * ending.
     */
    private val ORDER_KEYWORDS = listOf(
        "заказ", "новый", "доставк", "забрать", "заберите", "точка", "адрес",
        "получить", "забра", "pickup", "order"
    )

    private val ADDRESS_MARKERS = listOf(
        "ул.", "улица", "пр.", "пр-т", "проспект", "пер.", "переулок",
        "б-р", "бульвар", "ш.", "шоссе", "наб.", "набережная",
        "пл.", "площадь", "мкр", "микрорайон", "квартал",
        "д.", "дом", "стр.", "корп."
    )

    /**
     * The lookbehind stops a marker matching inside a longer word. For "забрать ул. Ленина, д. 5",
     * group 1 is "ул. Ленина, д. 5", where the name part runs up to the comma.
     */
    private val STREET_PATTERN = Pattern.compile(
        "(?i)(" +
            // маркер улицы с начала слова, название и необязательный номер дома после запятой
            "(?<!\\p{L})(?:ул\\.?|улица|пр\\.?|пр-?т\\.?|проспект|пер\\.?|переулок|б-р|бульвар|ш\\.?|шоссе|наб\\.?|набережная|пл\\.?|площадь|мкр\\.?|микрорайон|имени)\\s+" +
            "[^,\\n]{3,80}" +
            "(?:,\\s*(?:(?:д\\.?|дом)\\s*)?\\d+[а-яёa-z/\\-]?)?" +
        ")",
        Pattern.UNICODE_CASE
    )
    /**
     * Accepts three forms: ", 5" after a comma, "д.5" or "дом 5", or a number ending the string,
     * as in "Ленина 5".
     */
    private val HOUSE_NUMBER = Pattern.compile(
        "(?i)(?:,\\s*\\d+[а-яёa-z/\\-]?|(?:д\\.?|дом)\\s*\\d+[а-яёa-z/\\-]?|\\s+\\d+[а-яёa-z/\\-]?\\s*$)",
        Pattern.UNICODE_CASE
    )

    /**
     * Whole-string counters such as "3 получения"; POINTS_SUMMARY covers "2 получения, 1
     * вручение".
     */
    private val POINT_COUNT_JUNK = Pattern.compile(
        "(?i)^,?\\s*\\d+\\s+(?:получени[ея]|вручени[ея])\\s*$",
        Pattern.UNICODE_CASE
    )
    private val POINTS_SUMMARY = Pattern.compile(
        "(?i)^\\d+\\s+получени[ея]\\s*,\\s*\\d+\\s+вручени[ея]\\s*$",
        Pattern.UNICODE_CASE
    )
    private val JUNK_TEXT = Pattern.compile(
        "(?i)(слот|в\\s+процессе|селфи|промо|в\\s+работе|подтвердите|фото)",
        Pattern.UNICODE_CASE
    )

    private val NOTIFICATION_JUNK = Pattern.compile(
        "(?i)(уведомлени|shareit|магазин приложений|популярные приложения|популярные игры|" +
            "google play|play market|системные приложения|игровой центр|диспетчер|" +
            "launcher|miui|samsung|очистка)",
        Pattern.UNICODE_CASE
    )
    /**
     * Counters like "5 уведомлений" from a notification shade.
     */
    private val NOTIF_COUNT = Pattern.compile("(?i)\\d+\\s+уведомлен", Pattern.UNICODE_CASE)

    // хвост адреса с подъездом, квартирой, этажом, офисом и т.п.
    private val APARTMENT_TAIL = Pattern.compile(
        "(?i)(?:,\\s*(?:подъезд|под\\.?|кв\\.?|квартира|этаж|домофон|офис|комн\\.?|помещ\\.?|лит\\.?|строение|стр\\.?|корп\\.?|владение)" +
            "\\s*[^,→]+)+$",
        Pattern.UNICODE_CASE
    )

    // есть ли в строке номер дома (мусорные тексты не считаются)
    fun hasHouseNumber(address: String): Boolean {
        val a = address.trim()
        // Anything shorter than six characters is rejected before any pattern runs.
        if (a.length < 6) return false
        if (JUNK_TEXT.matcher(a).find()) return false
        if (isJunkAddress(a)) return false
        return HOUSE_NUMBER.matcher(a).find()
    }

    fun hasStreetMarkers(lower: String): Boolean =
        ADDRESS_MARKERS.any { lower.contains(it) } || lower.contains("имени")

    fun isJunkAddress(addr: String): Boolean {
        val a = addr.lowercase().trim()
        if (NOTIF_COUNT.matcher(a).find()) return true
        if (NOTIFICATION_JUNK.matcher(a).find()) return true
        if (POINT_COUNT_JUNK.matcher(a).matches()) return true
        if (POINTS_SUMMARY.matcher(a).matches()) return true
        // Unlike POINT_COUNT_JUNK this is not anchored at the end, so any text that starts with a
        // count such as "2 получения, ул. Мира" is junk too.
        if (Regex("(?i)^,?\\s*\\d+\\s+(получени[ея]|вручени[ея])\\b").containsMatchIn(a)) return true
        return false
    }

    fun isNotificationJunk(text: String): Boolean = isJunkAddress(text)

    /**
     * Removes every trailing detail group. "ул. Ленина, 5, подъезд 2, кв. 10" becomes "ул. Ленина,
     * 5", because ", 5" has no keyword and stays.
     */
    private fun stripApartmentDetails(addr: String): String =
        APARTMENT_TAIL.matcher(addr).replaceAll("").trim().trimEnd(',').trim()

    /**
     * The steps run in this order: the count prefix is removed first, so "2 получения, ул. Мира,
     * 3" becomes "ул. Мира, 3". Whitespace is collapsed, edge separators are trimmed, the
     * apartment tail is stripped, and the result is capped at 200 characters.
     */
    fun cleanAddress(raw: String): String {
        var s = raw
            .replace(Regex("(?i)^,?\\s*\\d+\\s+(?:получени[ея]|вручени[ея])\\s*,?\\s*"), "")
        s = s.replace(Regex("\\s+"), " ")
        s = s.replace(Regex("^[\\s:–—\\-•~→]+"), "")
        s = s.replace(Regex("[\\s:–—\\-•~→]+$"), "").trim()
        s = stripApartmentDetails(s)
        return s.take(200)
    }

    /**
     * True only if order keywords are present and the extracted address is at least 8 characters
     * with a house number.
     */
    fun isValidOrderAddress(title: String, body: String): Boolean {
        if (!looksLikeOrderNotification(title, body)) return false
        val addr = extractAddress(title, body)
        if (addr.length < 8 || !hasHouseNumber(addr)) return false
        return true
    }

    /**
     * A package outside the set still passes if it contains "yandex" together with "courier",
     * "taximeter" or "delivery".
     */
    fun isYandexCourierApp(packageName: String): Boolean {
        if (YANDEX_PACKAGES.contains(packageName)) return true
        return packageName.contains("yandex") &&
            (packageName.contains("courier") || packageName.contains("taximeter")
                || packageName.contains("delivery"))
    }

    fun looksLikeOrderNotification(title: String, body: String): Boolean {
        val text = "$title $body".lowercase()
        return ORDER_KEYWORDS.any { text.contains(it) }
    }

    fun extractAddress(title: String, body: String): String {
        // Blank texts are skipped. The body is searched before the title, and the two joined come
        // last.
        val candidates = listOf(body, title, "$title $body").filter { it.isNotBlank() }
        for (text in candidates) {
            for (prefix in listOf("забрать:", "адрес:", "доставка:", "точка:", "куда:", "pickup:")) {
                val idx = text.lowercase().indexOf(prefix)
                if (idx >= 0) {
                    // The tail runs to the end of the text, so cleanAddress must trim what follows
                    // the address.
                    val tail = text.substring(idx + prefix.length).trim()
                    val addr = cleanAddress(tail)
                    if (addr.length >= 8) return addr
                }
            }
            val matcher = STREET_PATTERN.matcher(text)
            if (matcher.find()) {
                // Returned even if empty or short; isValidOrderAddress then rejects it.
                return cleanAddress(matcher.group(1) ?: "")
            }
            for (line in text.split("\n", "•", "|", "—", "–")) {
                val lower = line.lowercase()
                if (ADDRESS_MARKERS.any { lower.contains(it) }) {
                    val cleaned = cleanAddress(line.trim())
                    // проверка номер дома
                    if (cleaned.length >= 8 && hasHouseNumber(cleaned)) return cleaned
                }
            }
        }
        // Reached only when no candidate yielded an address. Only body lines of 10 to 150
        // characters compete, and an empty string results if none qualify.
        val fallback = body.split("\n").map { cleanAddress(it.trim()) }
            .filter { it.length in 10..150 }
        return fallback.maxByOrNull { scoreAddress(it) } ?: ""
    }

    /**
     * Length plus 30 for any address marker plus 10 for any digit: "ул. Мира, 3" scores 11 + 30 +
     * 10 = 51.
     */
    private fun scoreAddress(s: String): Int {
        var score = s.length
        val lower = s.lowercase()
        if (ADDRESS_MARKERS.any { lower.contains(it) }) score += 30
        if (Regex("\\d+").containsMatchIn(s)) score += 10
        return score
    }
}
