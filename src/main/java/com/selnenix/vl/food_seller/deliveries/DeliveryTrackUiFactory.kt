/*
 * Turns a courier delivery track DTO into a DeliveryTrackUi. One timezone is resolved first and
 * shared by both the status text and the JSON payload from DeliveryTrackPayload. Timestamps go
 * through dateOrDash, which shows a not-specified string when one is missing.
 */
package com.selnenix.vl.food_seller.deliveries

import android.content.Context

import com.selnenix.vl.FoodDateTime
import com.selnenix.vl.FoodSellerCourierDeliveryTrackDto
import com.selnenix.vl.R
import com.selnenix.vl.food_seller.deliveries.components.DeliveryTrackPayload

/**
 * Фабрика короткого статуса трека и JSON-состояния трека доставки.
 */
object DeliveryTrackUiFactory {

    /**
     * @param fallbackTimezone используется, когда бэк не переслал
     * `service_city_timezone` или оно пустое.
     */
    fun build(
        context: Context,
        track: FoodSellerCourierDeliveryTrackDto,
        fallbackTimezone: String,
    ): DeliveryTrackUi {
        // A null or blank city timezone, e.g. "  ", falls back to the caller's value.
        val tz = track.serviceCityTimezone?.takeIf { it.isNotBlank() } ?: fallbackTimezone
        // Order matters: tracking not started wins over empty points, and an inactive track with
        // points gets the archive text.
        val status = when {
            !track.trackingStarted -> context.getString(R.string.food_seller_delivery_track_waiting)
            track.points.isEmpty() -> context.getString(R.string.food_seller_delivery_track_empty)
            // Time prefers the latest point's recordedAt, then updatedAt.
            track.isActive -> context.getString(
                R.string.food_seller_delivery_track_active,
                track.pointsTotal,
                dateOrDash(context, track.latestPoint?.recordedAt ?: track.updatedAt, tz),
            )
            else -> context.getString(
                R.string.food_seller_delivery_track_archive,
                track.pointsTotal,
                dateOrDash(context, track.deliveredAt, tz),
            )
        }
        return DeliveryTrackUi(
            statusText = status,
            payloadJson = DeliveryTrackPayload.build(track, tz),
            isActive = track.isActive,
        )
    }

    private fun dateOrDash(context: Context, raw: String?, timezone: String): String {
        // Null or blank timestamps show the not-specified text instead of being parsed.
        if (raw.isNullOrBlank()) return context.getString(R.string.food_seller_delivery_detail_not_specified)
        return FoodDateTime.format(raw, timezone, "dd.MM.yyyy HH:mm")
    }
}
