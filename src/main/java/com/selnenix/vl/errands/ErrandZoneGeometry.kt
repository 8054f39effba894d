/*
 * Parses a GeoJSON Polygon or MultiPolygon into rings of [lng, lat] pairs once, in parse, and then
 * answers point queries through contains. For each polygon, contains runs an even-odd ray cast
 * against the outer ring and rejects points that fall inside any later ring, which acts as a hole.
 * Points exactly on an outer edge count as inside, and points on a hole's edge count as outside.
 * Malformed parts are dropped one by one: bad points, rings left with fewer than four points, and
 * empty polygons.
 */
package com.selnenix.vl.errands

import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Клиентская проверка «адрес в зоне поручений».
 *
 * Геометрия берётся из GeoJSON-строки `ErrandTariffDto.serviceAreaGeoJson`
 * (Polygon или MultiPolygon). Пустая или нераспознанная геометрия
 * ничего не блокирует: любая точка считается входящей в зону.
 */
class ErrandZoneGeometry private constructor(
    private val polygons: List<List<List<DoubleArray>>>,
) {
    /**
     * True both when no geometry was given and when every polygon was dropped while parsing, so
     * callers cannot tell these two cases apart.
     */
    val isEmpty: Boolean get() = polygons.isEmpty()

    fun contains(lat: Double, lng: Double): Boolean {
        if (polygons.isEmpty()) return true
        // Non-finite coordinates are rejected only when a zone exists; with no zone, even NaN
        // passes through the line above.
        if (!lat.isFinite() || !lng.isFinite()) return false

        return polygons.any { rings ->
            val outer = rings.firstOrNull() ?: return@any false
            // The first ring is the outer boundary and the rest are holes. Arguments go as lng
            // then lat because rings store x = longitude and y = latitude.
            ringContains(outer, lng, lat) && rings.drop(1).none { hole -> ringContains(hole, lng, lat) }
        }
    }

    companion object {
        fun parse(raw: String?): ErrandZoneGeometry {
            val value = raw?.trim().orEmpty()
            if (value.isBlank()) return ErrandZoneGeometry(emptyList())

            // Malformed JSON yields an empty zone instead of throwing, so parse never fails the
            // caller.
            val root = runCatching { JSONObject(value) }.getOrNull()
                ?: return ErrandZoneGeometry(emptyList())
            val coordinates = root.optJSONArray("coordinates") ?: return ErrandZoneGeometry(emptyList())

            // Only top-level Polygon and MultiPolygon are read; a Feature or FeatureCollection
            // wrapper has no top-level coordinates and already returned above.
            val parsedPolygons = when (root.optString("type")) {
                "Polygon" -> listOfNotNull(parsePolygon(coordinates))
                "MultiPolygon" -> buildList {
                    for (i in 0 until coordinates.length()) {
                        parsePolygon(coordinates.optJSONArray(i))?.let(::add)
                    }
                }
                else -> emptyList()
            }

            return ErrandZoneGeometry(parsedPolygons.filter { it.isNotEmpty() })
        }

        private fun parsePolygon(value: JSONArray?): List<List<DoubleArray>>? {
            if (value == null) return null
            val rings = buildList {
                for (i in 0 until value.length()) {
                    parseRing(value.optJSONArray(i))?.let(::add)
                }
            }
            return rings.takeIf { it.isNotEmpty() }
        }

        private fun parseRing(value: JSONArray?): List<DoubleArray>? {
            // A closed GeoJSON ring needs at least four positions, a triangle plus the repeated
            // first point.
            if (value == null || value.length() < 4) return null
            val ring = buildList {
                for (i in 0 until value.length()) {
                    val point = value.optJSONArray(i) ?: continue
                    if (point.length() < 2) continue
                    val lng = point.optDouble(0, Double.NaN)
                    val lat = point.optDouble(1, Double.NaN)
                    // Points missing a coordinate or holding non-numeric values are skipped
                    // silently, so the ring can end up shorter than its JSON array.
                    if (lng.isFinite() && lat.isFinite()) add(doubleArrayOf(lng, lat))
                }
            }
            // Checked again because skipped points can bring a ring that passed the first length
            // test below four.
            return ring.takeIf { it.size >= 4 }
        }

        private fun ringContains(ring: List<DoubleArray>, lng: Double, lat: Double): Boolean {
            var inside = false
            // j starts at the last vertex so the first edge joins the last point to the first; in
            // a closed ring these are equal, so that edge has zero length.
            var j = ring.lastIndex
            for (i in ring.indices) {
                val xi = ring[i][0]
                val yi = ring[i][1]
                val xj = ring[j][0]
                val yj = ring[j][1]
                // Boundary hits return at once, before the crossing test can flip the result
                // either way.
                if (pointOnSegment(lng, lat, xj, yj, xi, yi)) return true

                // A half-open test: a vertex exactly at lat counts for only one of its two edges,
                // and horizontal edges never cross, so yj - yi below is never zero.
                val crosses = (yi > lat) != (yj > lat)
                if (crosses) {
                    // Longitude where the edge meets the horizontal line through the point.
                    // Example: edge (xj, yj) = (2, 0) to (xi, yi) = (4, 10) at lat 5 gives (2 - 4)
                    // * (5 - 10) / (0 - 10) + 4 = 3, so a point at lng 1 toggles inside.
                    val intersectLng = (xj - xi) * (lat - yi) / (yj - yi) + xi
                    if (lng < intersectLng) inside = !inside
                }
                j = i
            }
            return inside
        }

        private fun pointOnSegment(
            px: Double,
            py: Double,
            ax: Double,
            ay: Double,
            bx: Double,
            by: Double,
        ): Boolean {
            val vx = bx - ax
            val vy = by - ay
            val lengthSq = vx * vx + vy * vy
            // A zero-length edge, such as the closing edge of a repeated first point, matches only
            // a point within 1e-9 of it on both axes.
            if (lengthSq <= 1e-18) return abs(px - ax) <= 1e-9 && abs(py - ay) <= 1e-9
            val tx = px - ax
            val ty = py - ay
            val cross = tx * vy - ty * vx
            // A non-zero cross product means the point is off the segment's line. The tolerance is
            // absolute, not scaled by the segment's length.
            if (abs(cross) > 1e-9) return false
            val dot = tx * vx + ty * vy
            // The projection must lie between the endpoints. Example: with a = (0, 0) and b = (2,
            // 0), the point (1, 0) gives dot 2 <= 4, which is on the segment; (3, 0) gives dot 6 >
            // 4, which is not.
            return dot >= 0.0 && dot <= lengthSq
        }
    }
}
