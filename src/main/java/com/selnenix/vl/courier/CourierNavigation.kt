/*
 * Turns courier job status strings into job stages and builds Yandex Navigator, Yandex Maps and
 * web map URIs to a destination. The route builders need a valid latitude and longitude and the
 * search builders need a non-blank address. Otherwise they return null, so a caller can try the
 * next kind of link.
 */
package com.selnenix.vl.courier

import java.net.URLEncoder
import java.util.Locale

const val YANDEX_NAVIGATOR_PACKAGE = "ru.yandex.yandexnavi"

const val YANDEX_MAPS_PACKAGE = "ru.yandex.yandexmaps"

/**
 * Status is trimmed and lowercased first, so " Picked_Up " gives Delivery; null or any unknown
 * status gives Pickup.
 */
internal fun jobStage(status: String?): JobStage = when (status?.trim()?.lowercase()) {
    "arrived_pickup" -> JobStage.AtPickup
    "picked_up", "on_the_way" -> JobStage.Delivery
    "delivered", "canceled" -> JobStage.Done
    else -> JobStage.Pickup
}

internal fun JobStage.isPickupStage(): Boolean =
    this == JobStage.Pickup || this == JobStage.AtPickup

/**
 * Exactly 0.0 is rejected, as are NaN, infinities and out-of-range values.
 */
fun isValidLatitude(value: Double?): Boolean =
    value != null && value.isFinite() && value != 0.0 && value in -90.0..90.0

fun isValidLongitude(value: Double?): Boolean =
    value != null && value.isFinite() && value != 0.0 && value in -180.0..180.0

fun yandexNavigatorRouteUri(lat: Double?, lng: Double?): String? {
    if (!isValidLatitude(lat) || !isValidLongitude(lng)) return null
    // These assertions cannot fail, because both validators return false for null.
    val latitude = lat!!
    val longitude = lng!!
    return "yandexnavi://build_route_on_map?lat_to=${latitude.formatCoordinate()}&lon_to=${longitude.formatCoordinate()}"
}

fun yandexMapsRouteUri(lat: Double?, lng: Double?): String? {
    if (!isValidLatitude(lat) || !isValidLongitude(lng)) return null
    val latitude = lat!!
    val longitude = lng!!
    // %2C is an encoded comma between latitude and longitude, and nothing comes before the ~.
    return "yandexmaps://maps.yandex.ru/?rtext=~${latitude.formatCoordinate()}%2C${longitude.formatCoordinate()}&rtt=auto"
}

fun yandexMapsSearchUri(address: String?): String? {
    val query = address?.trim().orEmpty()
    if (query.isBlank()) return null
    return "yandexmaps://maps.yandex.ru/?text=${query.encode()}"
}

fun yandexMapsWebRouteUri(lat: Double?, lng: Double?): String? {
    if (!isValidLatitude(lat) || !isValidLongitude(lng)) return null
    val latitude = lat!!
    val longitude = lng!!
    return "https://yandex.ru/maps/?rtext=~${latitude.formatCoordinate()}%2C${longitude.formatCoordinate()}&rtt=auto"
}

fun yandexMapsWebSearchUri(address: String?): String? {
    val query = address?.trim().orEmpty()
    if (query.isBlank()) return null
    return "https://yandex.ru/maps/?text=${query.encode()}"
}

fun yandexNavigatorInstallUri(): String =
    "market://details?id=$YANDEX_NAVIGATOR_PACKAGE"

/**
 * Locale.US keeps a dot as the decimal separator, so 55.7558 becomes "55.755800".
 */
private fun Double.formatCoordinate(): String =
    String.format(Locale.US, "%.6f", this)

/**
 * URLEncoder uses form encoding, so spaces become "+".
 */
private fun String.encode(): String =
    URLEncoder.encode(this, "UTF-8")
