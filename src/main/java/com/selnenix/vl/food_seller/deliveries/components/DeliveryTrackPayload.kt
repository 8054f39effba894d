/*
 * Turns a courier delivery track into the JSON string the map page receives, holding the raw route
 * points, at most three markers and the tracking_started flag. Start and finish markers are added
 * when present, each in its own color. A courier marker for the latest point is added only while
 * the track is active. Marker times are formatted with FoodDateTime in the given timezone, while
 * points keep their raw recorded_at value.
 */
package com.selnenix.vl.food_seller.deliveries.components

import com.selnenix.vl.FoodDateTime
import com.selnenix.vl.FoodSellerCourierDeliveryTrackDto
import com.selnenix.vl.FoodSellerCourierDeliveryTrackMarkerDto
import org.json.JSONArray
import org.json.JSONObject

internal object DeliveryTrackPayload {
    fun build(track: FoodSellerCourierDeliveryTrackDto, timezone: String): String {
        val points = JSONArray().apply {
            track.points.forEach { point ->
                put(
                    JSONObject().apply {
                        put("lat", point.lat)
                        put("lng", point.lng)
                        put("recorded_at", point.recordedAt)
                    },
                )
            }
        }
        val markers = JSONArray().apply {
            track.startMarker?.let { marker ->
                put(marker.toJson(timezone, "#2563EB"))
            }
            track.finishMarker?.let { marker ->
                put(marker.toJson(timezone, "#16A34A"))
            }
            // takeIf drops the latest point when the track is inactive, so a finished delivery
            // shows no courier marker.
            val latest = track.latestPoint?.takeIf { track.isActive }
            if (latest != null) {
                put(
                    JSONObject().apply {
                        put("label", "Курьер")
                        put("recorded_at", latest.recordedAt)
                        put("lat", latest.lat)
                        put("lng", latest.lng)
                        put("time", dateOrEmpty(latest.recordedAt, timezone))
                        put("color", "#F59E0B")
                    },
                )
            }
        }
        return JSONObject().apply {
            put("tracking_started", track.trackingStarted)
            put("points", points)
            put("markers", markers)
        }.toString()
    }

    private fun FoodSellerCourierDeliveryTrackMarkerDto.toJson(timezone: String, color: String): JSONObject {
        return JSONObject().apply {
            put("label", label)
            put("lat", lat)
            put("lng", lng)
            put("time", dateOrEmpty(eventAt, timezone))
            put("color", color)
        }
    }

    private fun dateOrEmpty(raw: String?, timezone: String): String {
        // A null or blank timestamp yields an empty time string instead of reaching the formatter.
        val value = raw?.takeIf { it.isNotBlank() } ?: return ""
        return FoodDateTime.format(value, timezone, "dd.MM.yyyy HH:mm")
    }
}
