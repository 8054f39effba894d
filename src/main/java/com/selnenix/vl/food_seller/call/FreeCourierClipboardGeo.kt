package com.selnenix.vl.food_seller.call

import java.net.URLDecoder

// ─── Парсер буфера обмена ───────────────────────────────────────────────────
//
// Поддерживаемые форматы:
//   1) Короткая ссылка Яндекс.Карт:
//        https://yandex.ru/maps/-/CODE
//      Сама по себе ни lat, ни lon не несёт — здесь только распознаётся
//      как SHORT_LINK.
//
//   2) Полная ссылка Яндекс.Карт:
//        https://yandex.ru/maps/?whatshere[point]=49.107,53.231
//      Параметр whatshere[point] = lon,lat — обратный порядок!
//
//   3) Голые координаты lat,lng:
//        53.231,49.107

/**
 * Грубая валидация «это точно координаты РФ».
 */
private fun isRussiaCoord(lat: Double, lng: Double): Boolean =
    lat.isFinite() && lng.isFinite() && lat in 41.0..82.0 && lng in 19.0..180.0

/** URL-декодирование; при ошибке возвращает исходный текст. */
private fun decode(text: String): String =
    runCatching { URLDecoder.decode(text, "UTF-8") }.getOrDefault(text)

/**
 * Both numbers need a decimal point, so "53,49" is not read as a pair.
 */
private val DIRECT_PAIR_REGEX = Regex("""(-?\d{1,3}\.\d+)\s*,\s*(-?\d{1,3}\.\d+)""")

/**
 * Любая ссылка Яндекс.Карт. Учитываем регистронезависимость и
 * вариации суффиксов (ru / com / что угодно).
 */
private val YANDEX_MAPS_URL_REGEX = Regex(
    """https?://[^\s]*yandex\.[a-z.]+/maps[^\s]*""",
    RegexOption.IGNORE_CASE,
)
/**
 * Patterns are tried in list order, and the first pair that passes the range check wins.
 */
private val URL_PARAM_REGEXES = listOf(
    // ?whatshere[point]=lon,lat
    Regex("""whatshere\[point]=(-?\d{1,3}\.\d+)[,]+(-?\d{1,3}\.\d+)""", RegexOption.IGNORE_CASE),
    // ?pt=lon,lat
    Regex("""[?&]pt=(-?\d{1,3}\.\d+)[,]+(-?\d{1,3}\.\d+)""", RegexOption.IGNORE_CASE),
    // ?ll=lon,lat в полном URL
    Regex("""[?&]ll=(-?\d{1,3}\.\d+)[,]+(-?\d{1,3}\.\d+)""", RegexOption.IGNORE_CASE),
)

fun classifyClipboard(text: String): ClipboardCoordKind {
    val trimmed = text.trim()
    if (trimmed.isEmpty()) return ClipboardCoordKind.NONE
    // Decoding lets an encoded link such as whatshere%5Bpoint%5D=49.107%2C53.231 match the
    // parameter patterns.
    val decoded = decode(trimmed)
    // Parameter patterns run before the maps-link check, so a Yandex link that carries coordinates
    // is FULL_URL, not SHORT_LINK.
    if (URL_PARAM_REGEXES.any { regex ->
            val m = regex.find(decoded)
            val lon = m?.groupValues?.get(1)?.toDoubleOrNull()
            val lat = m?.groupValues?.get(2)?.toDoubleOrNull()
            lon != null && lat != null && isRussiaCoord(lat, lon)
        }) {
        return ClipboardCoordKind.FULL_URL
    }
    // Any other Yandex maps link stops here, so a numeric pair inside it is never classified as
    // DIRECT.
    if (YANDEX_MAPS_URL_REGEX.containsMatchIn(trimmed)) {
        return ClipboardCoordKind.SHORT_LINK
    }
    val match = DIRECT_PAIR_REGEX.find(decoded) ?: return ClipboardCoordKind.NONE
    val lat = match.groupValues[1].toDoubleOrNull() ?: return ClipboardCoordKind.NONE
    val lon = match.groupValues[2].toDoubleOrNull() ?: return ClipboardCoordKind.NONE
    return if (isRussiaCoord(lat, lon)) ClipboardCoordKind.DIRECT else ClipboardCoordKind.NONE
}

/**
 * Вытаскивает адресный текст из буфера, выбрасывая пустые строки, URL и
 * голые координаты. Возвращает пустую строку, если в тексте
 * нет никакой полезной контекстной информации (только один URL или
 * координаты).
 */
fun extractAddressText(text: String): String {
    val sb = StringBuilder()
    for (rawLine in text.lineSequence()) {
        val line = rawLine.trim()
        if (line.isEmpty()) continue
        if (line.startsWith("http://", ignoreCase = true) ||
            line.startsWith("https://", ignoreCase = true)
        ) continue
        // Only a line that is nothing but a pair is dropped; "53.231,49.107 entrance 2" is kept.
        if (DIRECT_PAIR_REGEX.matches(line)) continue
        if (sb.isNotEmpty()) sb.append(", ")
        sb.append(line)
    }
    return sb.toString().trim()
}

/**
 * Однопроходный парсер полного URL (или уже декодированного текста).
 * Не делает сетевых запросов — короткие ссылки пока тут не обрабатываем.
 */
fun parseLocalCoords(text: String): ClipboardCoords? {
    val decoded = decode(text.trim())
    URL_PARAM_REGEXES.forEach { regex ->
        val match = regex.find(decoded) ?: return@forEach
        val lonOrLat1 = match.groupValues[1].toDoubleOrNull()
        val lonOrLat2 = match.groupValues[2].toDoubleOrNull()
        // The second number is checked as latitude: 49.107,53.231 gives lat 53.231, lng 49.107. A
        // failing pair falls through to the next pattern.
        if (lonOrLat1 != null && lonOrLat2 != null && isRussiaCoord(lonOrLat2, lonOrLat1)) {
            // В whatshere/ll формате Яндекс использует порядок «lon,lat»,
            // поэтому lat — второе число, lon — первое.
            return ClipboardCoords(lat = lonOrLat2, lng = lonOrLat1)
        }
    }
    val match = DIRECT_PAIR_REGEX.find(decoded) ?: return null
    val lat = match.groupValues[1].toDoubleOrNull() ?: return null
    val lng = match.groupValues[2].toDoubleOrNull() ?: return null
    return if (isRussiaCoord(lat, lng)) ClipboardCoords(lat, lng) else null
}
