/*
 * Stands in for the customer side of the food server https://service.example (FoodMobileApi:
 * /api/mobile/food and the market catalog /api/market) and for the portal's public food orders
 * https://portal.example/api/mobile/food/public-orders (NewsApi.createFoodCustomerPublicOrder).
 * Storefronts with their products and promo codes come from seed.json ("food_storefronts": what only
 * a seller or the operator could create); orders and their chats are kept in memory, ids assigned
 * here, and each order changes as the customer cancels it. The customer is the x-user-id header or
 * the account of the request's Bearer token / session cookie (AuthBackend).
 *  GET  /api/mobile/food/storefronts?limit&offset     storefronts, paged
 *  GET  /api/mobile/food/storefronts/{id}             one storefront
 *  GET  /api/market/storefronts/{id}/products?limit&offset  its products, paged
 *  GET  /api/mobile/food/storefronts/{id}/bundles     its combos (seeded), each priced for its default choice
 *  POST /api/mobile/food/bundles/quote                a combo's price for a choice (each group's min..max kept)
 *  POST /api/mobile/food/coupons/validate            the storefront's promo code ("promo_codes": code, name, discount_percent)
 *                                                     for the cart's goods; an unknown code is refused with the server's message
 *  POST /api/mobile/food/delivery/quote               delivery price to a point: the storefront's delivery_fee (150 if unset),
 *                                                     free from free_delivery_from_amount, +door_surcharge (50) to the door
 *  POST /api/mobile/food/orders                       place an order (idempotency_key repeats answer the same order)
 *  GET  /api/mobile/food/orders?status&limit&offset   the customer's orders, newest first; status all|active|<status>
 *  GET  /api/mobile/food/orders/{id}, POST /api/mobile/food/orders/{id}/cancel  (only new or accepted)
 *  GET  /api/mobile/food/orders/{id}/chat, POST …/chat/messages {text}, POST …/chat/read {last_read_message_id}
 *       the customer's side of the order chat; the seller writes to the same chat (FoodBackend)
 *  POST portal.example /api/mobile/food/public-orders  the same store, answered as {id, number, total_amount, store_display_name}
 */
package com.selnenix.vl.stubs.backend

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

class FoodCustomerBackend(seed: JSONObject) : Area("service.example") {
    val storefronts = seed.optJSONArray("food_storefronts")?.objects().orEmpty().map { JSONObject(it.toString()) }
    val orders = mutableListOf<JSONObject>()
    private val keys = mutableMapOf<String, JSONObject>()
    /** Each order's chat, written by both sides; chatReads holds the last message each side read, by "role:order". */
    private val chats = mutableMapOf<Int, MutableList<JSONObject>>()
    private val chatReads = mutableMapOf<String, Int>()

    init {
        current = this
        get("$FOOD/storefronts") { ok(page(storefronts.map(::storefrontJson), query)) }
        get("$FOOD/storefronts/{id}") { p -> storefront(p)?.let { ok(storefrontJson(it)) } ?: fail(404, "Витрина не найдена") }
        get("/api/market/storefronts/{id}/products") { p ->
            storefront(p)?.let { ok(page(it.optJSONArray("products")?.objects().orEmpty(), query)) } ?: fail(404, "Витрина не найдена")
        }
        get("$FOOD/storefronts/{id}/bundles") { p ->
            storefront(p)?.let { store -> ok(obj("items" to store.optJSONArray("bundles")?.objects().orEmpty().map { bundleJson(store, it) })) }
                ?: fail(404, "Витрина не найдена")
        }
        post("$FOOD/bundles/quote") {
            val body = json()
            val store = storefronts.firstOrNull { it.getInt("id") == body.optInt("storefront_id") } ?: return@post fail(400, "storefront_id is invalid")
            val bundle = store.optJSONArray("bundles")?.objects()?.firstOrNull { it.getInt("id") == body.optInt("bundle_id") }
                ?: return@post fail(404, "Комбо не найдено")
            val amounts = bundleAmounts(store, bundle, body.optJSONArray("selections")?.objects().orEmpty())
                ?: return@post fail(422, "Состав комбо выбран неверно")
            ok(obj("final_amount" to amounts.first, "regular_bundle_amount" to amounts.second, "modifier_amount" to 0))
        }
        post("$FOOD/coupons/validate") {
            val body = json()
            val store = storefronts.firstOrNull { it.getInt("id") == body.optInt("storefront_id") } ?: return@post couponRefused(400, "storefront_id is invalid")
            val code = body.optString("code").trim()
            val promo = promo(store, code) ?: return@post couponRefused(422, "Промокод «$code» не найден или больше не действует")
            val lines = body.optJSONArray("items")?.objects().orEmpty().map { it.getInt("product_id") to it.getInt("quantity") }
            val goods = try { lineItems(store, lines, body.optJSONArray("bundles")?.objects().orEmpty()) } catch (e: Refused) { return@post couponRefused(e.status, e.message) }
                .sumOf { it.getInt("line_total") }
            val discount = goods * promo.optInt("discount_percent") / 100
            ok(obj("code" to promo.getString("code"), "name" to promo.optString("name"), "discount_amount" to discount,
                "eligible_subtotal" to goods, "goods_subtotal" to goods, "final_goods_total" to goods - discount))
        }
        post("$FOOD/delivery/quote") {
            val body = json()
            val store = storefronts.firstOrNull { it.getInt("id") == body.optInt("storefront_id") } ?: return@post fail(400, "storefront_id is invalid")
            val goods = body.optInt("goods_amount")
            val available = store.optBoolean("supports_delivery", true) && body.has("delivery_lat") && body.has("delivery_lng")
            val door = body.optBoolean("delivery_to_door")
            val delivery = if (available) deliveryAmount(store, goods, door) else 0
            val free = store.optInt("free_delivery_from_amount").takeIf { it > 0 }
            ok(obj("delivery_zone_id" to if (available) 1 else null, "delivery_available" to available,
                "delivery_fee_amount" to delivery, "customer_delivery_amount" to delivery, "seller_delivery_amount" to 0,
                "customer_total_amount" to goods + delivery, "customer_delivery_pricing_mode" to if (free != null) "free_from_amount" else "zone_price",
                "free_delivery_from_amount" to free, "qualifies_for_free_delivery" to (free != null && goods >= free),
                "remaining_for_free_delivery" to (free?.let { it - goods }?.coerceAtLeast(0) ?: 0),
                "delivery_to_door" to obj("available" to available, "selected" to (available && door),
                    "surcharge_amount" to store.optInt("door_surcharge", 50))))
        }
        post("$FOOD/orders") {
            val body = json()
            val items = body.optJSONArray("items")?.objects().orEmpty().map { it.getInt("product_id") to it.getInt("quantity") }
            place(customer(this), body.optInt("storefront_id"), items, body.optString("fulfillment_method", "pickup"), body,
                body.optString("idempotency_key").ifBlank { null })
        }
        get("$FOOD/orders") {
            val user = customer(this) ?: return@get fail(401, "Требуется вход")
            val status = query["status"].orEmpty().ifBlank { "all" }
            val mine = orders.filter { it.getInt("customer_user_id") == user }.reversed().filter {
                status == "all" || (status == "active" && it.getString("status") in ACTIVE) || it.getString("status") == status
            }
            ok(page(mine.map { withChat(it, "customer") }, query))
        }
        get("$FOOD/orders/{id}") { p -> withOrder(p) { ok(withChat(it, "customer")) } }
        get("$FOOD/orders/{id}/chat") { p -> withOrder(p) { ok(chatJson(it, "customer")) } }
        post("$FOOD/orders/{id}/chat/messages") { p -> withOrder(p) { chatMessage(it, "customer", customer(this)!!, json().optString("text")) } }
        post("$FOOD/orders/{id}/chat/read") { p -> withOrder(p) { chatRead(it, "customer", json()) } }
        post("$FOOD/orders/{id}/cancel") { p ->
            withOrder(p) { order ->
                if (order.getString("status") !in setOf("new", "accepted")) return@withOrder fail(409, "Заказ уже нельзя отменить")
                ok(order.put("status", "canceled_by_customer").put("cancel_reason", json().optString("reason").ifBlank { null }))
            }
        }
    }

    /** Checks and stores an order; the reply is the order as the app reads it. */
    fun place(user: Int?, storefrontId: Int, lines: List<Pair<Int, Int>>, method: String, body: JSONObject, key: String?): Reply = synchronized(StubBackend) {
        if (user == null || user <= 0) return fail(401, "Требуется вход")
        key?.let { keys["$user:$it"] }?.let { return ok(it) }
        val store = storefronts.firstOrNull { it.getInt("id") == storefrontId } ?: return fail(400, "storefront_id is invalid")
        if (!store.optBoolean("is_open") || !store.optBoolean("orders_enabled", true)) return fail(400, "Storefront is closed")
        val bundleLines = body.optJSONArray("bundles")?.objects().orEmpty()
        if (lines.isEmpty() && bundleLines.isEmpty() || lines.any { it.second <= 0 }) return fail(422, "Добавьте товары в заказ")
        if (method == "delivery" && !store.optBoolean("supports_delivery", true) || method == "pickup" && !store.optBoolean("supports_pickup", true)) {
            return fail(422, "Этот способ получения недоступен")
        }
        val address = body.optString("delivery_address").ifBlank { null }
        if (method == "delivery" && address == null) return fail(422, "Укажите адрес доставки")
        val items = try { lineItems(store, lines, bundleLines) } catch (e: Refused) { return fail(e.status, e.message) }
        val subtotal = items.sumOf { it.getInt("line_total") }
        val code = body.optString("coupon_code").trim()
        val promo = if (code.isEmpty()) null else promo(store, code) ?: return fail(422, "Промокод «$code» не найден или больше не действует")
        val discount = promo?.let { subtotal * it.optInt("discount_percent") / 100 } ?: 0
        val goods = subtotal - discount
        val delivery = if (method == "delivery") deliveryAmount(store, goods, body.optBoolean("delivery_to_door")) else 0
        val id = orders.size + 1
        val account = AuthBackend.current?.user(user)
        val order = obj(
            "id" to id, "public_code" to "F-%04d".format(id), "storefront_id" to storefrontId, "storefront_title" to store.getString("title"),
            "organization_id" to store.optInt("organization_id"), "customer_user_id" to user, "status" to "new",
            "customer_name" to account?.let { "${it.optString("first_name")} ${it.optString("last_name")}".trim() }?.ifBlank { null }, "customer_phone" to account?.optString("phone"),
            "items_count" to items.sumOf { it.getInt("quantity") }, "items" to JSONArray(items),
            "money" to obj("food_subtotal_amount" to subtotal, "food_discount_amount" to discount, "food_customer_amount" to goods,
                "delivery_fee_amount" to delivery, "customer_delivery_amount" to delivery, "customer_total_amount" to goods + delivery),
            "coupon" to promo?.let { obj("code" to it.getString("code"), "name" to it.optString("name"), "discount_amount" to discount) },
            "payment_method" to body.optString("payment_method").ifBlank { null }, "payment_status" to "pending",
            "fulfillment_method" to method, "delivery_address" to address,
            "delivery_zone_id" to body.optInt("delivery_zone_id").takeIf { it > 0 },
            "delivery_status" to if (method == "delivery") "awaiting_seller_confirmation" else null,
            "service_city_timezone" to ZONE, "scheduled_for" to body.optString("scheduled_for").ifBlank { null },
            "customer_comment" to body.optString("comment").ifBlank { null },
            "created_at" to now(),
        )
        // Fields without a value are left out, as the server sends them.
        order.keys().asSequence().toList().filter(order::isNull).forEach(order::remove)
        orders += order
        key?.let { keys["$user:$it"] = order }
        ok(order)
    }

    /** The order lines priced from [store]'s products and combos; a line that can't be sold is Refused. */
    private fun lineItems(store: JSONObject, lines: List<Pair<Int, Int>>, bundleLines: List<JSONObject>): List<JSONObject> {
        val products = store.optJSONArray("products")?.objects().orEmpty().associateBy { it.getInt("id") }
        val productItems = lines.map { (id, qty) ->
            val product = products[id]?.takeIf { it.optBoolean("is_available", true) } ?: throw Refused(422, "Товар #$id недоступен")
            obj("product_id" to id, "product_name" to product.getString("name"), "unit_price" to product.getInt("price"),
                "quantity" to qty, "line_total" to product.getInt("price") * qty, "modifiers" to JSONArray())
        }
        val bundleItems = bundleLines.map { line ->
            val bundle = store.optJSONArray("bundles")?.objects()?.firstOrNull { it.getInt("id") == line.optInt("bundle_id") }
                ?: throw Refused(422, "Комбо недоступно")
            val price = bundleAmounts(store, bundle, line.optJSONArray("selections")?.objects().orEmpty())?.first
                ?: throw Refused(422, "Состав комбо выбран неверно")
            obj("product_id" to 0, "product_name" to bundle.getString("title"), "unit_price" to price,
                "quantity" to line.optInt("quantity", 1), "line_total" to price * line.optInt("quantity", 1), "modifiers" to JSONArray())
        }
        return productItems + bundleItems
    }

    private class Refused(val status: Int, override val message: String) : Exception(message)

    /** The promo code [code] of [store], as its seller set it up (seed.json "promo_codes"), or null. */
    private fun promo(store: JSONObject, code: String) =
        store.optJSONArray("promo_codes")?.objects()?.firstOrNull { code.isNotEmpty() && it.getString("code").equals(code, true) }

    /** The discount the coupon of [order] gives on [goods] (0 without one), as the seller's order edits re-price it. */
    fun couponDiscount(order: JSONObject, goods: Int): Int {
        val store = storefronts.firstOrNull { it.getInt("id") == order.optInt("storefront_id") } ?: return 0
        return order.optJSONObject("coupon")?.let { promo(store, it.getString("code")) }?.let { goods * it.optInt("discount_percent") / 100 } ?: 0
    }

    /** A coupon refusal: the cart shows the text of message.message. */
    private fun couponRefused(status: Int, message: String) = Reply(status, obj("message" to obj("code" to "coupon_invalid", "message" to message)).toString())

    /** [order] with its chat summary as [role] ("customer" or "seller") sees it. */
    fun withChat(order: JSONObject, role: String): JSONObject {
        val chat = chatJson(order, role)
        val last = chats[order.getInt("id")]?.lastOrNull()
        return JSONObject(order.toString()).put("chat_unread_count", chat.getInt("unread_count"))
            .put("chat_last_message_at", last?.getString("created_at")).put("chat_last_message_preview", last?.getString("text"))
    }

    /** The order's chat as [role] sees it: its own messages are "mine", the other side's unread ones count. */
    fun chatJson(order: JSONObject, role: String): JSONObject {
        val id = order.getInt("id")
        val messages = chats[id].orEmpty().map { JSONObject(it.toString()).put("is_mine", it.getString("sender_role") == role) }
        val lastRead = chatReads["$role:$id"] ?: 0
        val open = order.getString("status") in ACTIVE
        return obj("chat_id" to id, "order_id" to id, "public_code" to order.getString("public_code"), "order_status" to order.getString("status"),
            "actor_role" to role, "counterpart_name" to if (role == "seller") order.optString("customer_name").ifBlank { null } else order.getString("storefront_title"),
            "is_read_only" to !open, "can_send" to open, "last_read_message_id" to lastRead, "last_message_id" to messages.lastOrNull()?.getInt("id"),
            "unread_count" to messages.count { !it.getBoolean("is_mine") && it.getInt("id") > lastRead }, "messages" to messages)
    }

    /** [user] writes [text] to the order's chat as [role]; a closed order's chat takes no messages. */
    fun chatMessage(order: JSONObject, role: String, user: Int, text: String): Reply {
        if (order.getString("status") !in ACTIVE) return fail(409, "Чат закрыт")
        val message = obj("id" to chats.values.sumOf { it.size } + 1, "sender_user_id" to user, "sender_role" to role, "message_type" to "text",
            "text" to text.trim().ifBlank { return fail(422, "Пустое сообщение") }, "created_at" to now())
        chats.getOrPut(order.getInt("id")) { mutableListOf() } += message
        return ok(obj("message" to JSONObject(message.toString()).put("is_mine", true)))
    }

    /** [role] has read the order's chat up to last_read_message_id (or all of it). */
    fun chatRead(order: JSONObject, role: String, body: JSONObject): Reply {
        val id = order.getInt("id")
        chatReads["$role:$id"] = body.optInt("last_read_message_id", chats[id]?.lastOrNull()?.getInt("id") ?: 0)
        return ok("{}")
    }

    private fun now() = OffsetDateTime.now(ZoneId.of(ZONE)).truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

    /** What the customer pays for delivery of [goods] from [store]. */
    private fun deliveryAmount(store: JSONObject, goods: Int, door: Boolean): Int {
        val free = store.optInt("free_delivery_from_amount").takeIf { it > 0 }?.let { goods >= it } ?: false
        return (if (free) 0 else store.optInt("delivery_fee", 150)) + if (door) store.optInt("door_surcharge", 50) else 0
    }

    private fun Call.storefront(p: Map<String, String>) = storefronts.firstOrNull { it.getInt("id").toString() == p["id"] }

    private fun storefrontJson(s: JSONObject) = JSONObject(s.toString()).apply { remove("products"); remove("bundles"); remove("promo_codes"); put("is_currently_open", s.optBoolean("is_open")) }

    /** A seeded combo as the app reads it: items carry their products, priced for the default choice. */
    private fun bundleJson(store: JSONObject, bundle: JSONObject): JSONObject {
        val products = store.optJSONArray("products")?.objects().orEmpty().associateBy { it.getInt("id") }
        val json = JSONObject(bundle.toString()).put("storefront_id", store.getInt("id"))
        json.optJSONArray("groups")?.objects()?.forEach { group ->
            group.optJSONArray("items")?.objects()?.forEach { it.put("product", products[it.getInt("product_id")]) }
        }
        bundleAmounts(store, bundle, bundle.optJSONArray("default_selections")?.objects().orEmpty())?.let { (final, regular) ->
            json.put("price", final).put("regular_price", regular)
        }
        return json
    }

    /** The combo's price and its items' regular sum for a choice, or null when a group's count is out of its range. */
    private fun bundleAmounts(store: JSONObject, bundle: JSONObject, selections: List<JSONObject>): Pair<Int, Int>? {
        val prices = store.optJSONArray("products")?.objects().orEmpty().associate { it.getInt("id") to it.getInt("price") }
        var regular = 0
        for (group in bundle.optJSONArray("groups")?.objects().orEmpty()) {
            val items = group.optJSONArray("items")?.objects().orEmpty().associateBy { it.getInt("id") }
            val chosen = selections.filter { it.optInt("group_id") == group.getInt("id") }
            if (chosen.size !in group.optInt("min_selected")..group.optInt("max_selected")) return null
            for (choice in chosen) regular += prices[items[choice.optInt("item_id")]?.getInt("product_id") ?: return null] ?: return null
        }
        return regular * (100 - bundle.optInt("discount_percent")) / 100 to regular
    }

    private fun Call.withOrder(p: Map<String, String>, work: (JSONObject) -> Reply): Reply {
        val user = customer(this) ?: return fail(401, "Требуется вход")
        val order = orders.firstOrNull { it.getInt("id").toString() == p["id"] && it.getInt("customer_user_id") == user }
        return order?.let(work) ?: fail(404, "Заказ не найден")
    }

    private fun page(items: List<JSONObject>, query: Map<String, String>): JSONObject {
        val limit = query["limit"]?.toIntOrNull() ?: 50
        val offset = query["offset"]?.toIntOrNull() ?: 0
        return obj("items" to items.drop(offset).take(limit), "total" to items.size, "limit" to limit, "offset" to offset)
    }

    companion object {
        const val FOOD = "/api/mobile/food"
        const val ZONE = "Asia/Vladivostok"
        val ACTIVE = setOf("new", "accepted", "preparing", "ready", "delivering", "handoff")
        /** The running instance, for the portal's public orders and for tests. */
        lateinit var current: FoodCustomerBackend

        fun customer(call: Call): Int? =
            call.headers.entries.firstOrNull { it.key.equals("x-user-id", true) }?.value?.toIntOrNull()
                ?: AuthBackend.current?.userOf(call)?.getInt("id")
    }
}

/** The portal's public food orders, kept in FoodCustomerBackend's store. */
class FoodCustomerPublicOrders(@Suppress("UNUSED_PARAMETER") seed: JSONObject) : Area("portal.example") {
    init {
        post("/api/mobile/food/public-orders") {
            val body = json()
            val items = body.optJSONArray("items")?.objects().orEmpty().map { it.getInt("product_catalog_item_id") to it.getInt("quantity") }
            val reply = FoodCustomerBackend.current.place(FoodCustomerBackend.customer(this), body.optInt("storefront_id"), items,
                body.optString("delivery_method", "pickup"), body.put("delivery_zone_id", body.optInt("courier_delivery_zone_id")), null)
            if (reply.status != 200) return@post reply
            val order = JSONObject(reply.body)
            ok(obj("id" to order.getInt("id"), "number" to order.getString("public_code"),
                "total_amount" to order.getJSONObject("money").getInt("customer_total_amount"), "store_display_name" to order.getString("storefront_title")))
        }
    }
}
