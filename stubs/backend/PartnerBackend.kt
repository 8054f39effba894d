/*
 * Stands in for the partner cabinet of the courier server, https://courier-backend.example/api/mobile/courier/partner
 * (CourierMobileApi.fetchPartner*): a city partner's couriers, deliveries (past and planned), pickup
 * points, tasks, online map, finance dashboard, dividends and the "Что нового" feed. A partner is a
 * seeded account with allow_partner_admin (auth_users) and sees its service city only; any other
 * x-user-id gets 403. Couriers, deliveries, locations and task progress are read live from
 * CourierBackend's store (what couriers and customers did through the app); money is the tokens of
 * those deliveries (1 token = 1 ₽). Seeded from seed.json "partner_cabinet" (the partner's share,
 * paid dividends, the updates feed: what no user could create from the app).
 */
package com.selnenix.vl.stubs.backend

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each route goes through partner(), which reads the x-user-id header, finds the partner's service
 * city (1 when the account sets none) and passes it to the route's code, so every answer is
 * limited to that city. Nothing is cached between calls: deliveries, courier profiles, locations
 * and shifts are read anew from CourierBackend.current at each request. A delivery belongs to a
 * city through its pickup point, and its day is counted in that city's time zone. Lists are cut by
 * the limit and offset query values, with totals and sums taken over the whole filtered list.
 */
class PartnerBackend(seed: JSONObject) : Area("courier-backend.example") {
    private val cities = seed.getJSONArray("service_cities").objects()
    private val partners = seed.optJSONArray("auth_users")?.objects().orEmpty().filter { it.optBoolean("allow_partner_admin") }.associateBy { it.getInt("id") }
    private val cabinet = seed.optJSONObject("partner_cabinet") ?: JSONObject()
    private val shares = cabinet.optJSONArray("partners")?.objects().orEmpty().associateBy { it.getInt("user_id") }
    private val payouts = cabinet.optJSONArray("dividend_payouts")?.objects().orEmpty()
    private val updates = cabinet.optJSONArray("updates")?.objects().orEmpty().mapIndexed { i, u -> JSONObject(u.toString()).put("id", i + 1) }
    private val points = seed.optJSONArray("courier_points")?.objects().orEmpty()
    private val tasks = seed.optJSONArray("courier_tasks")?.objects().orEmpty().mapIndexed { i, t -> JSONObject(t.toString()).put("id", i + 1) }
    private val courier get() = CourierBackend.current

    init {
        val base = "${CourierBackend.BASE}/partner"
        get("$base/couriers") { partner { city ->
            val items = couriers(city).map(::courierJson)
            ok(obj("items" to items, "total" to items.size, "online" to items.count { it.getBoolean("is_online") }, "offline" to items.count { !it.getBoolean("is_online") }))
        } }
        get("$base/deliveries") { partner { city ->
            val q = query["q"]?.trim()?.lowercase().orEmpty()
            deliveries(deliveriesOf(city).filter { r ->
                inPeriod(r) && (query["status"].isNullOrBlank() || r.getString("status") == query["status"]) &&
                    (query["active_only"] != "true" || r.getString("status") in ACTIVE) &&
                    (q.isEmpty() || "${r.getInt("id")} ${r.optString("public_code")} ${r.optString("delivery_address")} ${r.optString("recipient_name")}".lowercase().contains(q))
            })
        } }
        get("$base/planned-deliveries") { partner { city -> deliveries(deliveriesOf(city).filter(::isPlanned)) } }
        get("$base/points") { partner { city ->
            val all = cityPoints(city).map { p -> pointJson(p, deliveriesOf(city).filter { it.getInt("pickup_point_id") == p.getInt("id") && inPeriod(it) }) }
            val items = all.filter { query["status"].isNullOrBlank() || query["status"] == "all" || it.getBoolean("is_open_now") == (query["status"] == "open") }
            val (limit, offset) = paging()
            ok(obj("items" to items.drop(offset).take(limit), "total" to items.size, "limit" to limit, "offset" to offset,
                "summary" to obj("points_total" to all.size, "open_points" to all.count { it.getBoolean("is_open_now") }, "closed_points" to all.count { !it.getBoolean("is_open_now") },
                    "deliveries_count" to items.sumOf { it.getInt("deliveries_count") }, "charged_tokens_total" to items.sumOf { it.getInt("charged_tokens_total") })))
        } }
        get("$base/points/{id}/deliveries") { p -> partner { city ->
            val point = cityPoints(city).firstOrNull { it.getInt("id") == p.getValue("id").toInt() } ?: return@partner fail(404, "Точка не найдена")
            deliveries(deliveriesOf(city).filter { it.getInt("pickup_point_id") == point.getInt("id") && inPeriod(it) })
        } }
        get("$base/online-map") { partner { city ->
            val online = couriers(city).filter { it.optBoolean("is_online") }.mapNotNull { c ->
                val at = courier?.locations?.lastOrNull { it.getInt("user_id") == c.getInt("user_id") } ?: return@mapNotNull null
                obj("user_id" to c.getInt("user_id"), "full_name" to name(c.getInt("user_id")), "courier_type" to c.opt("courier_type"), "service_city_name" to cityName(city),
                    "lat" to at.getDouble("lat"), "lng" to at.getDouble("lng"), "battery_percent" to at.opt("battery_percent"), "recorded_at" to at.opt("recorded_at"),
                    "active_requests_count" to deliveriesOf(city).count { it.optInt("accepted_courier_user_id") == c.getInt("user_id") && it.getString("status") in ACTIVE },
                    "shift_reward_tokens" to (courier?.shifts?.lastOrNull { it.getInt("courier_user_id") == c.getInt("user_id") && it.getBoolean("is_active") }?.optInt("shift_reward_tokens") ?: 0))
            }
            val mapPoints = cityPoints(city).map { p ->
                val own = deliveriesOf(city).filter { it.getInt("pickup_point_id") == p.getInt("id") }
                obj("id" to p.getInt("id"), "title" to p.getString("title"), "address" to p.opt("address"), "service_city_name" to cityName(city), "lat" to p.getDouble("lat"), "lng" to p.getDouble("lng"),
                    "active_requests_count" to own.count { it.getString("status") in ACTIVE + OPEN }, "is_open_now" to p.optBoolean("is_active", true),
                    "completed_today_count" to own.count { it.getString("status") == "delivered" && day(it) == LocalDate.now(zone(city)) }, "schedule_status_label" to p.opt("working_hours_short"))
            }
            ok(obj("generated_at" to OffsetDateTime.now().toString(), "refresh_after_seconds" to 30, "couriers" to online, "points" to mapPoints,
                "summary" to obj("couriers_online" to online.size, "points_with_coordinates" to mapPoints.size, "active_requests" to deliveriesOf(city).count { it.getString("status") in ACTIVE + OPEN })))
        } }
        get("$base/tasks") { partner { city -> val items = tasks.map { task(it, city) }; ok(obj("items" to items, "total" to items.size, "limit" to items.size, "offset" to 0)) } }
        get("$base/tasks/{id}") { p -> partner { city -> tasks.firstOrNull { it.getInt("id") == p.getValue("id").toInt() }?.let { ok(task(it, city)) } ?: fail(404, "Задание не найдено") } }
        get("$base/finance") { partner { city -> ok(finance(city)) } }
        get("$base/dividends") { partner { city -> ok(dividends(city)) } }
        get("$base/updates") { partner { ok(obj("items" to updates.sortedByDescending { it.optBoolean("is_pinned") }.take(query["limit"]?.toInt() ?: 50))) } }
    }

    /** Runs [work] with the partner's service city; anyone else is refused. */
    private fun Call.partner(work: Call.(Int) -> Reply): Reply {
        val id = headers.entries.firstOrNull { it.key.equals("x-user-id", true) }?.value?.toIntOrNull() ?: 0
        val city = partners[id]?.optInt("service_city_id", 1) ?: return fail(403, "Нет доступа к кабинету партнёра")
        return work(city)
    }

    private fun Call.paging() = (query["limit"]?.toInt() ?: 50) to (query["offset"]?.toInt() ?: 0)
    private fun Call.deliveries(items: List<JSONObject>): Reply {
        val (limit, offset) = paging()
        val sorted = items.sortedByDescending { it.getString("created_at") }
        return ok(obj("items" to sorted.drop(offset).take(limit).map(::summary), "total" to items.size, "limit" to limit, "offset" to offset,
            "summary" to obj("charged_tokens_total" to items.sumOf { it.optInt("charged_tokens") }, "courier_reward_tokens_total" to items.sumOf { it.optInt("courier_reward_tokens") },
                "platform_fee_tokens_total" to items.sumOf { it.optInt("platform_fee_tokens") })))
    }

    /** Whether the request falls in the asked period: date_from..date_to when given (the app sends them with any preset), else preset today / 7d / month (the city's days). */
    private fun Call.inPeriod(r: JSONObject): Boolean {
        val d = day(r)
        val today = LocalDate.now(zone(cityOfPoint(r.getInt("pickup_point_id"))))
        val from = query["date_from"]?.let(LocalDate::parse)
        val to = query["date_to"]?.let(LocalDate::parse)
        return when (if (from != null || to != null) "custom" else query["preset"]) {
            "today" -> d == today
            "7d" -> !d.isBefore(today.minusDays(6))
            "month" -> !d.isBefore(today.withDayOfMonth(1))
            else -> (from == null || !d.isBefore(from)) && (to == null || !d.isAfter(to))
        }
    }

    private fun day(r: JSONObject) = OffsetDateTime.parse(r.getString("created_at")).atZoneSameInstant(zone(cityOfPoint(r.getInt("pickup_point_id")))).toLocalDate()
    private fun zone(city: Int) = ZoneId.of(cities.first { it.getInt("id") == city }.getString("timezone"))
    private fun cityName(city: Int) = cities.first { it.getInt("id") == city }.getString("name")
    private fun cityPoints(city: Int) = points.filter { it.getInt("service_city_id") == city }
    private fun cityOfPoint(id: Int) = points.first { it.getInt("id") == id }.getInt("service_city_id")
    private fun deliveriesOf(city: Int) = courier?.requests.orEmpty().filter { cityOfPoint(it.getInt("pickup_point_id")) == city }
    private fun couriers(city: Int) = courier?.profiles?.values.orEmpty().filter { it.optInt("service_city_id", 1) == city && it.optString("status") == "approved" }
    private fun name(userId: Int) = "Курьер #$userId"
    private fun isPlanned(r: JSONObject) = r.optString("scheduled_for").takeIf { it.isNotBlank() && it != "null" }
        ?.let { runCatching { OffsetDateTime.parse(it).isAfter(OffsetDateTime.now()) }.getOrNull() } == true && r.getString("status") in OPEN

    private fun summary(r: JSONObject) = JSONObject(r.toString()).apply {
        remove("volunteers"); remove("events"); remove("client_request_id")
        val p = points.first { it.getInt("id") == r.getInt("pickup_point_id") }
        put("pickup_point", obj("id" to p.getInt("id"), "title" to p.getString("title"), "address" to p.opt("address"), "service_city_name" to cityName(p.getInt("service_city_id"))))
        r.optInt("accepted_courier_user_id").takeIf { it > 0 }?.let { put("accepted_courier", obj("id" to it, "full_name" to name(it))) }
    }

    private fun courierJson(c: JSONObject) = JSONObject(c.toString()).apply {
        remove("zone_ids")
        val id = c.getInt("user_id")
        put("full_name", name(id)).put("service_city_name", cityName(c.optInt("service_city_id", 1)))
        put("balance_tokens", courier?.requests.orEmpty().filter { it.optInt("accepted_courier_user_id") == id && it.getString("status") == "delivered" }.sumOf { it.optInt("courier_reward_tokens") })
    }

    private fun pointJson(p: JSONObject, own: List<JSONObject>) = obj("id" to p.getInt("id"), "title" to p.getString("title"), "point_title" to p.getString("title"),
        "city" to cityName(p.getInt("service_city_id")), "address" to p.opt("address"), "service_city_name" to cityName(p.getInt("service_city_id")),
        "is_active" to p.optBoolean("is_active", true), "is_open_now" to p.optBoolean("is_active", true), "is_free_courier_source" to false,
        "schedule_status_label" to p.opt("working_hours_short"), "deliveries_count" to own.size, "charged_tokens_total" to own.sumOf { it.optInt("charged_tokens") },
        "courier_reward_tokens_total" to own.sumOf { it.optInt("courier_reward_tokens") }, "platform_fee_tokens_total" to own.sumOf { it.optInt("platform_fee_tokens") })

    /** A task with every courier of the city as a participant; progress is the courier's delivered jobs, as CourierBackend counts it. */
    private fun task(t: JSONObject, city: Int): JSONObject {
        val target = t.getInt("target_value")
        val participants = couriers(city).map { c ->
            val id = c.getInt("user_id")
            val done = courier?.requests.orEmpty().count { it.optInt("accepted_courier_user_id") == id && it.getString("status") == "delivered" }
            obj("id" to id, "courier_user_id" to id, "courier_name" to name(id), "status" to if (done >= target) "completed" else "active", "progress_value" to done,
                "progress_percent" to (done * 100 / target).coerceAtMost(100), "remaining_value" to (target - done).coerceAtLeast(0), "rewarded_tokens" to 0, "quality_passed" to true)
        }
        val completed = participants.count { it.getString("status") == "completed" }
        return JSONObject(t.toString()).put("service_city_id", city).put("condition_type", "deliveries").put("condition_label", "Доставки")
            .put("participants_total", participants.size).put("participants_active", participants.size - completed).put("participants_completed", completed).put("participants_rewarded", 0)
            .put("avg_progress_percent", if (participants.isEmpty()) 0 else participants.sumOf { it.getInt("progress_percent") } / participants.size)
            .put("top_progress_percent", participants.maxOfOrNull { it.getInt("progress_percent") } ?: 0)
            .put("budget_forecast_tokens", completed * t.getInt("reward_tokens")).put("budget_rewarded_tokens", 0)
            .put("achievements", obj("completed" to completed, "rewarded" to 0, "active" to participants.size - completed, "best_progress_percent" to (participants.maxOfOrNull { it.getInt("progress_percent") } ?: 0)))
            .put("participants", JSONArray(participants))
    }

    private fun Call.finance(city: Int): JSONObject {
        val from = query["date_from"]?.let(LocalDate::parse) ?: LocalDate.now(zone(city)).withDayOfMonth(1)
        val to = query["date_to"]?.let(LocalDate::parse) ?: LocalDate.now(zone(city))
        val done = deliveriesOf(city).filter { it.getString("status") == "delivered" && !day(it).isBefore(from) && !day(it).isAfter(to) }
        val incoming = done.sumOf { it.optInt("charged_tokens") }
        val outgoing = done.sumOf { it.optInt("courier_reward_tokens") }
        val unpaid = deliveriesOf(city).filter { it.getString("status") == "delivered" }.sumOf { it.optInt("courier_reward_tokens") }
        return obj("period_from" to from.toString(), "period_to" to to.toString(), "incoming_rub" to incoming, "outgoing_rub" to outgoing, "net_rub" to incoming - outgoing,
            "bank_rub" to incoming - outgoing, "payout_rub" to outgoing, "courier_unpaid_crystals_total" to unpaid, "crystals_total" to incoming,
            "incoming_kpi" to obj("value" to incoming), "outgoing_kpi" to obj("value" to outgoing), "net_kpi" to obj("value" to incoming - outgoing),
            "trend" to done.groupBy { day(it).toString() }.toSortedMap().map { (d, list) -> obj("day" to d, "incoming_rub" to list.sumOf { it.optInt("charged_tokens") },
                "outgoing_rub" to list.sumOf { it.optInt("courier_reward_tokens") }, "net_rub" to list.sumOf { it.optInt("platform_fee_tokens") }) },
            "alerts" to if (unpaid > 0) listOf(obj("level" to "warning", "title" to "Не выплачено курьерам: $unpaid", "hint" to "Проведите выплату")) else emptyList<JSONObject>())
    }

    /** The partner's share of the city's platform fees less what was paid out. */
    private fun Call.dividends(city: Int): JSONObject {
        val id = headers.entries.first { it.key.equals("x-user-id", true) }.value.toInt()
        val percent = shares[id]?.optInt("percent_bps") ?: 0
        val fees = deliveriesOf(city).filter { it.getString("status") == "delivered" }.sumOf { it.optInt("platform_fee_tokens") }
        val mine = payouts.filter { it.getInt("user_id") == id }
        val recommended = fees * percent / 10000 - mine.sumOf { it.getInt("amount_rub") }
        val totals = obj("bank_balance_rub" to fees, "real_balance_rub" to fees, "company_own_saldo_rub" to fees, "company_saldo_with_debt_rub" to fees,
            "base_amount_rub" to fees, "total_percent_bps" to percent, "raw_recommended_amount_rub" to recommended, "recommended_amount_rub" to recommended.coerceAtLeast(0))
        return obj("service_city" to obj("id" to city, "name" to cityName(city)), "totals" to totals, "own_saldo" to totals, "saldo_with_debt" to totals,
            "partner" to obj("user_id" to id, "full_name" to partners[id]?.let { "${it.optString("last_name")} ${it.optString("first_name")}" }, "phone" to partners[id]?.opt("phone"),
                "percent_bps" to percent, "is_active" to (percent > 0), "amount_own_saldo_rub" to recommended.coerceAtLeast(0), "amount_saldo_with_debt_rub" to recommended.coerceAtLeast(0),
                "paid_total_rub" to mine.sumOf { it.getInt("amount_rub") }, "paid_count" to mine.size, "last_paid_at" to mine.maxOfOrNull { it.getString("payout_date") }),
            "history" to mine.mapIndexed { i, m -> JSONObject(m.toString()).put("id", i + 1).put("batch_id", i + 1).put("percent_bps", percent) })
    }

    companion object {
        private val OPEN = setOf("new", "broadcasted", "waiting_scheduled_dispatch", "waiting_seller_confirmation")
        private val ACTIVE = setOf("accepted", "to_pickup", "arrived_pickup", "picked_up", "on_the_way")
    }
}
