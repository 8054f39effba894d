/*
 * Stands in for the address service https://address-service.example/api/geo (AddressSearchApi):
 * suggestions, resolving a chosen suggestion to a point, and the houses near a map point, over the
 * small list of houses in seed.json ("geo_addresses": what the provider's address base holds).
 *  GET  /address-config                             suggestions on, query limits, debounce
 *  POST /address-suggest {query,service_city_id}    streets and houses whose words all match, the city's first
 *  POST /address-resolve {unrestricted_value}       a house gives its exact point; a street needs a manual pin
 *  POST /address-nearby {lat,lng,service_city_id}   houses within 300 m, nearest first; the nearest within 60 m is the address
 */
package com.selnenix.vl.stubs.backend

import kotlin.math.cos
import kotlin.math.sqrt
import org.json.JSONObject

class AddressBackend(seed: JSONObject) : Area("address-service.example") {
    private val houses = seed.optJSONArray("geo_addresses")?.objects().orEmpty()

    init {
        get("$BASE/address-config") { ok(obj("suggest_enabled" to true, "min_query_length" to 3, "max_query_length" to 200, "debounce_ms" to 300)) }
        post("$BASE/address-suggest") {
            val body = json()
            val words = body.optString("query").lowercase().split(Regex("[\\s,.]+")).filter { it.isNotEmpty() }
            val city = body.optInt("service_city_id")
            val matching = houses.filter { h -> words.all { w -> full(h).lowercase().split(Regex("[\\s,.]+")).any { it.startsWith(w) } } }
                .sortedBy { if (it.getInt("city_id") == city) 0 else 1 }
            val streets = matching.map { street(it) }.distinct().map { obj("value" to it, "unrestricted_value" to it, "level" to "street") }
            val items = if (matching.size > 1 && matching.map { street(it) }.distinct().size == 1 && words.none { w -> matching.any { it.getString("house") == w } }) streets + houseItems(matching)
                else houseItems(matching)
            ok(obj("available" to true, "suggestions" to items.take(10)))
        }
        post("$BASE/address-resolve") {
            val value = json().optString("unrestricted_value").trim()
            val house = houses.firstOrNull { full(it) == value }
            val street = houses.firstOrNull { street(it) == value }
            when {
                house != null -> ok(obj("available" to true, "found" to true, "address" to full(house), "lat" to house.getDouble("lat"), "lng" to house.getDouble("lng"),
                    "precision" to "exact", "requires_manual_pin" to false, "requires_confirmation" to false, "house_verified" to true))
                street != null -> ok(obj("available" to true, "found" to true, "address" to value, "lat" to street.getDouble("lat"), "lng" to street.getDouble("lng"),
                    "precision" to "street", "requires_manual_pin" to true, "requires_confirmation" to true))
                else -> ok(obj("available" to true, "found" to false, "address" to value, "precision" to "none", "requires_manual_pin" to true, "requires_confirmation" to true))
            }
        }
        post("$BASE/address-nearby") {
            val body = json()
            val near = houses.map { it to meters(body.getDouble("lat"), body.getDouble("lng"), it.getDouble("lat"), it.getDouble("lng")) }
                .filter { it.second <= 300 }.sortedBy { it.second }
            val candidates = near.map { (h, m) ->
                obj("address" to full(h), "house" to h.getString("house"), "source" to "dadata", "precision" to "exact", "confirmed_by_user" to false,
                    "verified_by_provider" to true, "distance_meters" to Math.round(m).toDouble())
            }
            val closest = near.firstOrNull()?.takeIf { it.second <= 60 }
            ok(obj("address" to closest?.let { full(it.first) }, "precision" to if (closest != null) "near_house" else "none", "candidates" to candidates))
        }
    }

    private fun street(h: JSONObject) = "${h.getString("city")}, ${h.getString("street")}"
    private fun full(h: JSONObject) = "${street(h)}, д ${h.getString("house")}"
    private fun houseItems(list: List<JSONObject>) = list.map { obj("value" to full(it), "unrestricted_value" to full(it), "level" to "house") }

    private fun meters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dy = (lat2 - lat1) * 111_195.0
        val dx = (lng2 - lng1) * 111_195.0 * cos(Math.toRadians((lat1 + lat2) / 2))
        return sqrt(dx * dx + dy * dy)
    }

    companion object {
        const val BASE = "/api/geo"
    }
}
