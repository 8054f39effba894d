/*
 * Stands in for the bike rental server https://bikes.example/api/mobile/bike-rental
 * (BikeRentalApi): the fleet of bikes and scooters with their categories, points and tariffs
 * (seed.json "bike_rental": what no user could create from the app), then kept in memory: photo
 * uploads, rentals booked for later or taken at once, taken, canceled (with a penalty close to the
 * start) and returned, each changing the unit's status. The user is the x-user-id header.
 */
package com.selnenix.vl.stubs.backend

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import kotlin.math.ceil
import org.json.JSONArray
import org.json.JSONObject

class BikeRentalBackend(seed: JSONObject) : Area("bikes.example") {
    private val fleet = seed.optJSONObject("bike_rental") ?: JSONObject()
    private val categories = fleet.optJSONArray("categories")?.objects().orEmpty()
    private val points = fleet.optJSONArray("points")?.objects().orEmpty()
    private val tariffs = fleet.optJSONArray("tariffs")?.objects().orEmpty()
    private val bikes = fleet.optJSONArray("bikes")?.objects().orEmpty().map { JSONObject(it.toString()).put("status", "FREE") }
    val rentals = mutableListOf<JSONObject>()
    val photos = mutableMapOf<String, ByteArray>()
    private var nextId = 1

    init {
        current = this
        get("$BASE/categories") {
            ok(obj("items" to categories.map { c -> JSONObject(c.toString()).put("available_count", bikes.count { it.getInt("category_id") == c.getInt("id") && it.getString("status") == "FREE" }) }))
        }
        get("$BASE/bikes") {
            val category = query["category_id"]?.toIntOrNull()
            ok(obj("items" to bikes.filter { category == null || it.getInt("category_id") == category }.map(::bikeJson)))
        }
        get("$BASE/bikes/{id}") { p -> bike(p.getValue("id").toInt())?.let { ok(bikeJson(it)) } ?: fail(404, "Единица проката не найдена") }
        get("$BASE/rentals/me") { ok(obj("items" to rentals.filter { it.getInt("user_id") == user() }.reversed().map(::rentalJson))) }
        post("$BASE/upload-photo") {
            if (bytes.isEmpty()) return@post fail(422, "Нет файла")
            val url = "https://bikes.example/media/rentals/${nextId++}.jpg"
            photos[url] = bytes
            ok(obj("url" to url))
        }
        post("$BASE/rentals") {
            val body = json()
            val bike = bike(body.optInt("bike_id"))?.takeIf { it.getString("status") == "FREE" } ?: return@post fail(409, "Единица проката занята")
            if (rentals.any { it.getInt("user_id") == user() && it.getString("status") == "ACTIVE" }) return@post fail(409, "У вас уже есть активная аренда")
            val start = body.optLong("planned_start_at")
            val end = body.optLong("planned_end_at")
            if (end - start < 30 * 60_000L) return@post fail(422, "Минимальный срок аренды — 30 минут")
            val immediate = start <= System.currentTimeMillis() + IMMEDIATE_GRACE_MS
            if (immediate && body.optJSONArray("photos").let { it == null || it.length() !in 4..8 }) return@post fail(422, "Сделайте от 4 до 8 фото")
            val rental = obj("id" to nextId++, "user_id" to user(), "bike_id" to bike.getInt("id"), "status" to "BOOKED",
                "price_tokens" to price(bike, end - start), "deposit_tokens" to tariff(bike)?.optInt("deposit_tokens"), "deposit_status" to "HELD",
                "planned_start_at" to iso(start), "planned_end_at" to iso(end), "start_note" to body.opt("start_note"), "photos" to JSONArray())
            rentals += rental
            bike.put("status", "BOOKED")
            if (immediate) start(rental, body)
            ok(rentalJson(rental))
        }
        post("$BASE/rentals/{id}/take") { p ->
            val rental = mine(p)?.takeIf { it.getString("status") == "BOOKED" } ?: return@post fail(404, "Бронь не найдена")
            if (json().optJSONArray("photos").let { it == null || it.length() !in 4..8 }) return@post fail(422, "Сделайте от 4 до 8 фото")
            start(rental, json())
            ok(rentalJson(rental))
        }
        get("$BASE/rentals/{id}/cancel-preview") { p ->
            val rental = mine(p)?.takeIf { it.getString("status") == "BOOKED" } ?: return@get fail(404, "Бронь не найдена")
            ok(obj("penalty_tokens" to penalty(rental), "hours_to_start" to hoursToStart(rental)))
        }
        post("$BASE/rentals/{id}/cancel") { p ->
            val rental = mine(p)?.takeIf { it.getString("status") == "BOOKED" } ?: return@post fail(404, "Бронь не найдена")
            rental.put("cancel_penalty_tokens", penalty(rental)).put("status", "CANCELED").put("canceled_at", now()).put("deposit_status", "RELEASED")
            bike(rental.getInt("bike_id"))?.put("status", "FREE")
            ok(rentalJson(rental))
        }
        post("$BASE/rentals/{id}/return") { p ->
            val rental = mine(p)?.takeIf { it.getString("status") == "ACTIVE" } ?: return@post fail(404, "Аренда не найдена")
            val body = json()
            if (body.optJSONArray("photos").let { it == null || it.length() !in 4..8 }) return@post fail(422, "Сделайте от 4 до 8 фото")
            addPhotos(rental, body, "RETURN")
            rental.put("status", "RETURNED").put("returned_at", now()).put("return_note", body.opt("return_note")).put("deposit_status", "RELEASED")
            bike(rental.getInt("bike_id"))?.put("status", "FREE")
            ok(rentalJson(rental))
        }
    }

    /** An object without its null fields (every object here is made through it): the app reads a JSON null as the text "null". */
    private fun obj(vararg fields: Pair<String, Any?>) = com.selnenix.vl.stubs.backend.obj(*fields.filter { it.second != null && it.second != JSONObject.NULL }.toTypedArray())

    private fun Call.user(): Int = headers.entries.firstOrNull { it.key.equals("x-user-id", true) }?.value?.toIntOrNull() ?: 0
    private fun Call.mine(p: Map<String, String>) = rentals.firstOrNull { it.getInt("id") == p.getValue("id").toInt() && it.getInt("user_id") == user() }
    private fun bike(id: Int) = bikes.firstOrNull { it.getInt("id") == id }
    private fun tariff(bike: JSONObject) = tariffs.firstOrNull { it.getInt("id") == bike.optInt("tariff_id") }

    private fun start(rental: JSONObject, body: JSONObject) {
        addPhotos(rental, body, "START")
        rental.put("status", "ACTIVE").put("started_at", now())
        body.opt("start_note")?.let { rental.put("start_note", it) }
        bike(rental.getInt("bike_id"))?.put("status", "BUSY")
    }

    private fun addPhotos(rental: JSONObject, body: JSONObject, phase: String) {
        val urls = body.optJSONArray("photos") ?: JSONArray()
        (0 until urls.length()).forEach { rental.getJSONArray("photos").put(obj("phase" to phase, "file_url" to urls.getString(it))) }
    }

    /** The cheapest tariff rule for the period, in whole units of the rule. */
    private fun price(bike: JSONObject, durationMs: Long): Int? {
        val rules = tariff(bike)?.optJSONArray("rules")?.objects().orEmpty()
        return rules.minOfOrNull { rule ->
            val unitMs = (UNIT_MINUTES[rule.getString("unit")] ?: 60) * 60_000L
            maxOf(1, ceil(durationMs.toDouble() / unitMs).toInt()) * rule.getInt("price_tokens")
        }
    }

    private fun hoursToStart(rental: JSONObject) =
        (OffsetDateTime.parse(rental.getString("planned_start_at")).toInstant().toEpochMilli() - System.currentTimeMillis()) / 3_600_000.0

    /** Half the price when canceled less than [PENALTY_FREE_HOURS] before the start, else nothing. */
    private fun penalty(rental: JSONObject) = if (hoursToStart(rental) < PENALTY_FREE_HOURS) rental.optInt("price_tokens") / 2 else 0

    private fun bikeJson(bike: JSONObject) = JSONObject(bike.toString()).apply {
        val tariff = tariff(bike)
        put("tariff", tariff).put("point", points.firstOrNull { it.getInt("id") == bike.optInt("point_id") })
        put("category", categories.firstOrNull { it.getInt("id") == bike.optInt("category_id") })
        put("min_price_tokens", tariff?.optJSONArray("rules")?.objects()?.minOfOrNull { it.getInt("price_tokens") })
    }

    private fun rentalJson(rental: JSONObject) = JSONObject(rental.toString()).put("bike", bike(rental.getInt("bike_id"))?.let(::bikeJson))

    private fun iso(ms: Long) = OffsetDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneOffset.UTC).toString()
    private fun now() = OffsetDateTime.now(ZoneOffset.UTC).toString()

    companion object {
        const val BASE = "/api/mobile/bike-rental"
        var current: BikeRentalBackend? = null
        private const val IMMEDIATE_GRACE_MS = 15 * 60_000L
        private const val PENALTY_FREE_HOURS = 2.0
        private val UNIT_MINUTES = mapOf("HOUR" to 60, "DAY" to 1440, "WEEK" to 10080)
    }
}
