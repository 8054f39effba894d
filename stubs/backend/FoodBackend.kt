/*
 * Stands in for the seller side of the food server (FoodSellerApi), which the app reaches under
 * /api/seller/food on several hosts (zato-kupol.ru, seller.example, food-api.example,
 * backend.example, delivery-api.example, seller-api.example, service.example) and for the seller
 * news /api/mobile/food/seller/news. One store for every host: the storefronts, their products and
 * the orders are FoodCustomerBackend's (an order a customer places reaches the seller here, a status
 * the seller sets reaches the customer there); categories, order history, notifications (one per
 * new order as it arrives), settings and news reads are kept here. Seller news and each
 * organization's balance, credit line and past operations come from seed.json ("food_seller_news",
 * "food_organization_finance") and the QR advert campaigns with their scan log ("food_qr_campaigns")
 * are made by the operator and the customers' phones; no user can create them from the app. The seller is the x-user-id
 * header or the account of the Bearer token (AuthBackend); only the owner of the organization (AuthBackend's
 * organizations, seed.json "auth_organizations") may act for it, anyone else is refused with 403.
 *  GET /home/storefront-choices (the caller's organizations with a storefront), /home/storefront-banner (its order counts)
 *  GET|PUT /storefront, GET /organization-finance, /organization-finance-history, /finance/active-rule
 *  GET|POST /categories, PUT|DELETE /categories/{id}; GET|POST /products, PUT|DELETE /products/{id}, POST /products/finance-preview,
 *      GET /products-workspace/{id}/advanced (the product's variants and modifier groups), GET /bundles (the storefront's combos)
 *  GET /orders?organization_id&status, GET /orders/{id}, POST /orders/{id}/{accept|start-preparing|
 *      mark-ready|cancel|status|incoming/snooze}, PUT /orders/{id} (status, ready time, lines, seller comment),
 *      POST /orders/manual (the customer's account is found or made by phone), GET /orders/{id}/chat,
 *      POST /orders/{id}/chat/messages, /orders/{id}/chat/read (the chat FoodCustomerBackend keeps with the customer),
 *      POST /orders/{id}/start-delivery (a delivery order's courier request, handed to CourierBackend, whose courier moves the
 *      order: picked up it is delivering, delivered completed; cash or a card to the courier is taken at the door), /orders/{id}/confirm-payment
 *  GET /notifications?filter&limit&offset, /notifications/unread-count, PATCH /notifications/{id}/read,
 *      POST /notifications/mark-all-read; GET|PATCH /settings
 *  GET /courier/free-call-context, /courier/free-call-quote, /courier/recipient-by-phone, POST /courier/free-call; GET /courier/requests, /courier/requests/{id}/delivery-track, POST /courier/requests/{id}/update-schedule (CourierBackend's requests)
 *  POST /courier/requests/{id}/share-link (the recipient's tracking link, https://delivery-app.example/d/{token}), …/share-link/sent {channel},
 *      …/customer-payment/confirm-cash-received, …/customer-payment/dispute; POST /courier/free-call/resolve-map-link (coordinates in the text)
 *  GET /qr-ads/campaigns, /qr-ads/campaigns/{id}?date_from&date_to  (visits counted from the seeded scan log)
 *  GET /api/mobile/food/seller/news?organization_id&limit&offset, /news/{id}, POST /news/{id}/read
 *  GET backend.example /api/map/reverse-geocode?lat&lng  the seeded address nearest to the point (AddressBackend's houses)
 */
package com.selnenix.vl.stubs.backend

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

class FoodBackend(seed: JSONObject, host: String) : Area(host) {
    /** What the seller side keeps beside the customer store; one per start, shared by every host. */
    class Store(seed: JSONObject) {
        val categories = mutableListOf<JSONObject>()
        val news = seed.optJSONArray("food_seller_news")?.objects().orEmpty().mapIndexed { i, n -> JSONObject(n.toString()).put("id", i + 1) }
        val newsReads = mutableSetOf<String>()
        val notifications = mutableListOf<JSONObject>()
        val notified = mutableSetOf<Int>()
        val events = mutableMapOf<Int, MutableList<JSONObject>>()
        val settings = mutableMapOf<Int, JSONObject>()
        /** The recipient's tracking link of each courier request, by request id, once the seller asks for it. */
        val shareLinks = mutableMapOf<Int, JSONObject>()
        var nextProductId = 1000
        val qrCampaigns = seed.optJSONArray("food_qr_campaigns")?.objects().orEmpty().mapIndexed { i, c -> JSONObject(c.toString()).put("id", i + 1) }
        val finance = seed.optJSONArray("food_organization_finance")?.objects().orEmpty().associate { it.getInt("organization_id") to JSONObject(it.toString()).apply { remove("operations") } }
        val financeOps = seed.optJSONArray("food_organization_finance")?.objects().orEmpty().associate { f ->
            f.getInt("organization_id") to f.optJSONArray("operations")?.objects().orEmpty().mapIndexed { i, op -> JSONObject(op.toString()).put("id", i + 1) }.toMutableList()
        }
    }

    private val store: Store = synchronized(Companion) { stores.getOrPut(seed) { Store(seed) } }
    private val shop get() = FoodCustomerBackend.current
    private val cities = seed.getJSONArray("service_cities").objects()
    private val courierZones = seed.optJSONArray("courier_zones")?.objects().orEmpty()
    private val geoAddresses = seed.optJSONArray("geo_addresses")?.objects().orEmpty()

    init {
        current = this
        get("$SELLER/storefront") { withOrg { org -> storefrontOf(org)?.let { ok(it.storefrontJson()) } ?: ok("{}") } }
        route("PUT", "$SELLER/storefront") {
            val body = json()
            withOrg(body.optInt("organization_id")) { org ->
                val s = storefrontOf(org) ?: return@withOrg fail(404, "Витрина не создана")
                listOf("title", "description", "is_active", "is_open", "min_eta_minutes", "max_eta_minutes", "working_hours",
                    "courier_wait_free_minutes", "courier_wait_paid_enabled", "courier_wait_paid_tokens_per_minute", "courier_wait_arrival_qr_enabled")
                    .filter { body.has(it) }.forEach { s.put(it, body.get(it)) }
                ok(s.storefrontJson())
            }
        }
        get("$SELLER/organization-finance") { withOrg { org ->
            val f = store.finance[org] ?: obj("tokens" to 0, "postpay_enabled" to false, "postpay_limit" to 0)
            val debt = store.financeOps[org].orEmpty().lastOrNull()?.optInt("debt_after") ?: 0
            val credit = if (f.optBoolean("postpay_enabled")) (f.optInt("postpay_limit") - debt).coerceAtLeast(0) else 0
            ok(JSONObject(f.toString()).put("organization_id", org).put("postpay_debt", debt).put("credit_available", credit)
                .put("total_available_for_org_services", f.optInt("tokens") + credit))
        } }
        get("$SELLER/organization-finance-history") { withOrg { org ->
            val ops = store.financeOps[org].orEmpty().reversed()
            ok(obj("items" to ops.drop(query["offset"]?.toIntOrNull() ?: 0).take(query["limit"]?.toIntOrNull() ?: 50), "total" to ops.size))
        } }
        get("$SELLER/finance/active-rule") { withOrg { Reply(200, "") } }
        get("$SELLER/categories") { withOrg { org -> ok(obj("items" to categoriesOf(org))) } }
        post("$SELLER/categories") {
            val body = json()
            withOrg(body.optInt("organization_id")) { org ->
                val s = storefrontOf(org) ?: return@withOrg fail(404, "Витрина не создана")
                val name = body.optString("name").trim().ifBlank { return@withOrg fail(422, "Укажите название") }
                val all = categoriesOf(org)
                val c = obj("id" to (all.maxOfOrNull { it.getInt("id") } ?: 0) + 1, "storefront_id" to s.getInt("id"), "name" to name,
                    "sort_order" to body.optInt("sort_order"), "is_active" to body.optBoolean("is_active", true))
                store.categories += c
                ok(c)
            }
        }
        route("PUT", "$SELLER/categories/{id}") { p ->
            val body = json()
            withOrg(body.optInt("organization_id")) { org ->
                val c = categoriesOf(org).firstOrNull { it.getInt("id").toString() == p["id"] } ?: return@withOrg fail(404, "Категория не найдена")
                listOf("name", "sort_order", "is_active").filter { body.has(it) }.forEach { c.put(it, body.get(it)) }
                productsOf(org).filter { it.optInt("category_id") == c.getInt("id") }.forEach { it.put("category_name", c.getString("name")) }
                ok(c)
            }
        }
        route("DELETE", "$SELLER/categories/{id}") { p ->
            withOrg { org ->
                val id = p["id"]?.toIntOrNull()
                if (productsOf(org).any { it.optInt("category_id") == id }) return@withOrg fail(409, "В категории есть товары")
                if (!store.categories.removeIf { it.getInt("id") == id && it.getInt("storefront_id") == storefrontOf(org)?.getInt("id") }) {
                    return@withOrg fail(404, "Категория не найдена")
                }
                ok("{}")
            }
        }
        get("$SELLER/products") { withOrg { org -> ok(obj("items" to productsOf(org).map { it.productJson() })) } }
        post("$SELLER/products") {
            val body = json()
            withOrg(body.optInt("organization_id")) { org ->
                val s = storefrontOf(org) ?: return@withOrg fail(404, "Витрина не создана")
                val product = JSONObject().put("id", ++store.nextProductId).put("is_available", true)
                editProduct(org, product, body)?.let { return@withOrg it }
                s.getJSONArray("products").put(product)
                ok(product.productJson())
            }
        }
        route("PUT", "$SELLER/products/{id}") { p ->
            val body = json()
            withOrg(body.optInt("organization_id")) { org ->
                val product = productsOf(org).firstOrNull { it.getInt("id").toString() == p["id"] } ?: return@withOrg fail(404, "Товар не найден")
                editProduct(org, product, body) ?: ok(product.productJson())
            }
        }
        route("DELETE", "$SELLER/products/{id}") { p ->
            withOrg { org ->
                val list = storefrontOf(org)?.getJSONArray("products") ?: return@withOrg fail(404, "Товар не найден")
                val index = (0 until list.length()).firstOrNull { list.getJSONObject(it).getInt("id").toString() == p["id"] } ?: return@withOrg fail(404, "Товар не найден")
                list.remove(index)
                ok("{}")
            }
        }
        // Courier deliveries the seller called: CourierBackend keeps them (couriers get the offers, their steps show here).
        get("$SELLER/courier/requests") {
            withOrg { org ->
                val status = query["status"].orEmpty().ifBlank { "all" }
                val items = courierRequestsOf(org).filter { status == "all" || it.getString("status") == status }.reversed()
                val offset = query["offset"]?.toIntOrNull() ?: 0
                ok(obj("items" to items.drop(offset).take(query["limit"]?.toIntOrNull() ?: 200).map { sellerRequestJson(it) }, "total" to items.size))
            }
        }
        get("$SELLER/courier/free-call-context") {
            withOrg { org ->
                val s = storefrontOf(org)!!
                val point = CourierBackend.current!!.points.first { it.getInt("id") == s.getInt("pickup_point_id") }
                val city = cities.first { it.getInt("id") == point.getInt("service_city_id") }
                ok(obj("organization" to obj("id" to org, "name" to s.getString("title"), "tokens" to (store.finance[org]?.optInt("tokens") ?: 0)),
                    "storefront" to obj("id" to s.getInt("id"), "title" to s.getString("title")),
                    "pickup_point" to obj("id" to point.getInt("id"), "title" to point.getString("title"), "address" to point.optString("address"), "lat" to point.opt("lat"),
                        "lng" to point.opt("lng"), "service_city_id" to city.getInt("id"), "service_city_timezone" to city.getString("timezone"),
                        "min_lead_minutes" to point.optInt("min_lead_minutes", 30), "working_hours" to s.optJSONArray("working_hours")),
                    "current_base_price_tokens" to point.getInt("price_tokens"), "customer_payment_collection" to obj("available" to true),
                    "delivery_zones" to JSONArray(cityZones(point).map { obj("id" to it.getInt("id"), "title" to it.getString("title"), "description" to it.optString("description")) })))
            }
        }
        // The price is the point's plus the zone's (CourierBackend charges the same); no zone geometry here, so none is resolved.
        get("$SELLER/courier/free-call-quote") {
            withOrg { org ->
                val point = CourierBackend.current!!.points.first { it.getInt("id") == storefrontOf(org)!!.getInt("pickup_point_id") }
                val base = point.getInt("price_tokens")
                ok(obj("point_id" to point.getInt("id"), "base_price_tokens" to base, "scheduled_for" to query["scheduled_for"],
                    "items" to JSONArray(cityZones(point).map { obj("id" to it.getInt("id"), "title" to it.getString("title"), "preview_price_tokens" to base + it.optInt("price_tokens")) })))
            }
        }
        get("$SELLER/courier/recipient-by-phone") {
            withOrg { org ->
                val phone = query["phone"].orEmpty().filter { it.isDigit() }
                val last = courierRequestsOf(org).lastOrNull { it.optString("recipient_phone").filter { c -> c.isDigit() } == phone }
                ok(obj("found" to (last != null), "created" to false, "recipient" to obj("phone" to query["phone"], "phone_normalized" to phone,
                    "name" to last?.optString("recipient_name"), "delivery_address" to last?.optString("delivery_address"), "delivery_zone_id" to last?.opt("delivery_zone_id"))))
            }
        }
        post("$SELLER/courier/free-call") {
            val body = json()
            val seller = seller(this) ?: 0
            withOrg(body.optInt("organization_id")) { org ->
                val s = storefrontOf(org) ?: return@withOrg fail(404, "Витрина не создана")
                if (body.optString("recipient_phone").isBlank()) return@withOrg fail(422, "Укажите телефон получателя")
                if (body.optString("delivery_address").isBlank()) return@withOrg fail(422, "Укажите адрес доставки")
                val method = body.optString("customer_payment_method", "paid")
                val r = JSONObject(body.toString()).put("source_type", "free_call").put("creator_user_id", seller).put("customer_user_id", seller)
                    .put("storefront_id", s.getInt("id")).put("pickup_point_id", s.getInt("pickup_point_id")).put("payer_source", "organization")
                    .put("payer_organization_id", org).put("payer_organization_name", s.getString("title"))
                    .put("customer_payment", obj("expected_method" to method, "status" to if (method == "paid") "not_required" else "pending",
                        "amount_kopecks" to body.optInt("customer_payment_amount_kopecks")))
                val created = CourierBackend.current!!.addSellerRequest(r)
                ok(obj("request" to obj("id" to created.getInt("id"), "public_code" to created.getString("public_code")), "share_link" to shareLink(created)))
            }
        }
        get("$SELLER/courier/requests/{id}/delivery-track") { p ->
            withOrg { org ->
                val r = courierRequestsOf(org).firstOrNull { it.getInt("id").toString() == p["id"] } ?: return@withOrg fail(404, "Заявка не найдена")
                val courier = r.optInt("accepted_courier_user_id")
                val from = r.optString("accepted_at", r.getString("created_at"))
                val points = CourierBackend.current!!.locations.filter { courier > 0 && it.optInt("user_id") == courier && it.optString("recorded_at") >= from }
                    .map { obj("lat" to it.opt("lat"), "lng" to it.opt("lng"), "recorded_at" to it.opt("recorded_at")) }
                ok(sellerRequestJson(r).put("request_id", r.getInt("id")).put("is_active", r.getString("status") in setOf("accepted", "to_pickup", "arrived_pickup", "picked_up", "on_the_way"))
                    .put("tracking_started", points.isNotEmpty()).put("points", JSONArray(points)).put("latest_point", points.lastOrNull()).put("points_total", points.size))
            }
        }
        post("$SELLER/courier/requests/{id}/update-schedule") { p ->
            val body = json()
            withOrg(body.optInt("organization_id")) { org ->
                val r = courierRequestsOf(org).firstOrNull { it.getInt("id").toString() == p["id"] } ?: return@withOrg fail(404, "Заявка не найдена")
                if (r.getString("status") !in setOf("new", "broadcasted", "waiting_scheduled_dispatch", "waiting_seller_confirmation")) return@withOrg fail(409, "Курьер уже назначен")
                r.put("scheduled_for", body.getString("scheduled_for")).put("schedule_note", body.optString("note")).put("updated_at", OffsetDateTime.now().toString())
                ok(sellerRequestJson(r))
            }
        }
        // No finance rule is active here (/finance/active-rule is empty): no commission, the seller gets the client price.
        post("$SELLER/products/finance-preview") {
            val body = json()
            withOrg(body.optInt("organization_id")) { _ ->
                val mode = body.optString("mode", "client_price")
                val price = body.optInt(if (mode == "seller_net_target") "seller_net_target_amount" else "client_price")
                ok(obj("mode" to mode, "client_price" to price, "finance_base_amount" to price, "commission_amount" to 0, "acquiring_amount" to 0, "seller_payout_amount" to price))
            }
        }
        // The seller's storefront card on the home screen: only the owner's organizations are offered.
        get("$SELLER/home/storefront-choices") {
            seller(this)?.takeIf { it > 0 } ?: return@get fail(401, "Требуется вход")
            val mine = shop.storefronts.map { it.optInt("organization_id") }.distinct().filter { owns(this, it) }
            ok(obj("items" to mine.map { org ->
                val s = storefrontOf(org)!!
                obj("organization_id" to org, "organization_name" to AuthBackend.current?.organization(org)?.optString("name"), "storefront_id" to s.getInt("id"),
                    "storefront_title" to s.getString("title"), "is_open" to s.optBoolean("is_open"), "is_active" to s.optBoolean("is_active", true))
            }))
        }
        get("$SELLER/home/storefront-banner") { withOrg { org ->
            val s = storefrontOf(org)!!
            val statuses = ordersOf(org).map { it.getString("status") }
            ok(obj("visibility" to "active", "storefront" to obj("organization_id" to org, "storefront_id" to s.getInt("id"), "title" to s.getString("title"),
                    "is_open" to s.optBoolean("is_open"), "is_active" to s.optBoolean("is_active", true)),
                "orders" to obj("new_count" to statuses.count { it == "new" }, "preparing_count" to statuses.count { it == "accepted" || it == "preparing" },
                    "delivery_count" to statuses.count { it == "delivering" },
                    "free_courier_calls_count" to courierRequestsOf(org).count { it.optString("source_type") == "free_call" && it.getString("status") !in setOf("delivered", "canceled") })))
        } }
        // A product's variants and modifier groups, as the product form's advanced section reads them.
        get("$SELLER/products-workspace/{id}/advanced") { p -> withOrg { org ->
            val product = productsOf(org).firstOrNull { it.getInt("id").toString() == p["id"] } ?: return@withOrg fail(404, "Товар не найден")
            val variants = product.optJSONArray("variants") ?: JSONArray()
            val groups = product.optJSONArray("modifier_groups") ?: JSONArray()
            val base = product.getInt("price")
            ok(obj("product_id" to product.getInt("id"), "base_price" to base,
                "display_price" to base + (variants.objects().firstOrNull { it.optBoolean("is_default") }?.optInt("price_delta") ?: 0),
                "is_advanced" to (variants.length() + groups.length() > 0), "variants" to variants, "modifier_groups" to groups, "pricing_semantics" to "base_plus_deltas"))
        } }
        get("$SELLER/bundles") { withOrg { org ->
            val products = productsOf(org).associateBy { it.getInt("id") }
            ok(obj("items" to storefrontOf(org)!!.optJSONArray("bundles")?.objects().orEmpty().map { b ->
                JSONObject(b.toString()).put("is_active", b.optBoolean("is_active", true)).put("effective_status", if (b.optBoolean("is_active", true)) "active" else "inactive").apply {
                    optJSONArray("groups")?.objects()?.forEach { g -> g.optJSONArray("items")?.objects()?.forEach { it.put("product", products[it.getInt("product_id")]) } }
                }
            }))
        } }
        // A product photo: stored on the media host (CommunityMediaBackend), its full url there is answered
        // (the app resolves a bare path against portal.example).
        post("$SELLER/products/upload-image") { withOrg { _ ->
            val raw = String(bytes, Charsets.ISO_8859_1)
            val boundary = headers.entries.firstOrNull { it.key.equals("Content-Type", true) }?.value?.substringAfter("boundary=", "").orEmpty()
            val part = Regex("name=\"image\"; filename=\"[^\"]*\"\r\nContent-Type: (image/[^\r]*)\r\n\r\n").find(raw)
            val end = part?.let { raw.indexOf("\r\n--$boundary", it.range.last) } ?: -1
            if (part == null || boundary.isEmpty() || end < 0) return@withOrg fail(422, "Нет файла изображения")
            val url = "/uploads/food/${++store.nextProductId}.${part.groupValues[1].substringAfter('/')}"
            CommunityMediaBackend.current?.files?.set(url, raw.substring(part.range.last + 1, end).toByteArray(Charsets.ISO_8859_1))
            ok(obj("url" to "https://media.example$url"))
        } }
        // The recipient's tracking link: DeliveryLinkActivity opens it, and the opening reaches CourierBackend.
        post("$SELLER/courier/requests/{id}/share-link") { p ->
            withOrg(json().optInt("organization_id")) { org ->
                courierRequestsOf(org).firstOrNull { it.getInt("id").toString() == p["id"] }?.let { ok(shareLink(it)) } ?: fail(404, "Заявка не найдена")
            }
        }
        post("$SELLER/courier/requests/{id}/share-link/sent") { p ->
            val body = json()
            withOrg(body.optInt("organization_id")) { org ->
                val r = courierRequestsOf(org).firstOrNull { it.getInt("id").toString() == p["id"] } ?: return@withOrg fail(404, "Заявка не найдена")
                val link = store.shareLinks[r.getInt("id")] ?: return@withOrg fail(409, "Сначала получите ссылку для получателя")
                r.put("recipient_share_link", obj("url" to link.getString("url"), "sent_at" to now(), "sent_by" to body.optString("channel").ifBlank { null }))
                ok(obj("ok" to true))
            }
        }
        // Cash the courier collected from the recipient: the point confirms it came, or disputes that it did.
        post("$SELLER/courier/requests/{id}/customer-payment/{action}") { p ->
            val body = json()
            withOrg(body.optInt("organization_id")) { org ->
                val r = courierRequestsOf(org).firstOrNull { it.getInt("id").toString() == p["id"] } ?: return@withOrg fail(404, "Заявка не найдена")
                val payment = r.optJSONObject("customer_payment") ?: return@withOrg fail(409, "Курьер не принимает оплату по этой заявке")
                val from = payment.optString("status")
                if (from != "cash_handed_over") return@withOrg fail(409, "Курьер ещё не отметил передачу наличных")
                when (p["action"]) {
                    "confirm-cash-received" -> payment.put("status", "cash_received_by_seller").put("cash_received_at", now())
                    "dispute" -> payment.put("status", "disputed").put("disputed_at", now()).put("dispute_comment", body.optString("comment").ifBlank { null })
                    else -> return@withOrg fail(404, "Нет такого действия")
                }
                val events = payment.optJSONArray("events") ?: JSONArray().also { payment.put("events", it) }
                events.put(obj("id" to events.length() + 1, "actor_role" to "seller", "event_type" to p["action"], "from_status" to from,
                    "to_status" to payment.getString("status"), "comment" to body.optString("comment").ifBlank { null }, "created_at" to now()))
                ok(payment)
            }
        }
        // Coordinates from a pasted map link or pair (Yandex links carry lon,lat); a short link can't be followed here.
        post("$SELLER/courier/free-call/resolve-map-link") {
            val body = json()
            withOrg(body.optInt("organization_id")) { _ ->
                val text = java.net.URLDecoder.decode(body.optString("text"), "UTF-8")
                val lonLat = Regex("""(?:whatshere\[point]|[?&]ll|[?&]pt)=(-?\d{1,3}\.\d+),(-?\d{1,3}\.\d+)""", RegexOption.IGNORE_CASE).find(text)
                val pair = lonLat?.groupValues?.let { it[2] to it[1] } ?: Regex("""(-?\d{1,3}\.\d+)\s*,\s*(-?\d{1,3}\.\d+)""").find(text)?.groupValues?.let { it[1] to it[2] }
                val lat = pair?.first?.toDouble()
                val lng = pair?.second?.toDouble()
                ok(obj("found" to (lat != null), "lat" to lat, "lng" to lng, "address" to if (lat != null) addressAt(lat, lng!!) else null,
                    "source" to when { lonLat != null -> "map_link"; lat != null -> "coordinates"; else -> "none" }))
            }
        }
        get("/api/map/reverse-geocode") { ok(obj("address" to addressAt(query["lat"]!!.toDouble(), query["lng"]!!.toDouble()))) }
        get("$SELLER/orders") {
            withOrg { org ->
                val status = query["status"].orEmpty().ifBlank { "all" }
                ok(obj("items" to ordersOf(org).reversed().filter {
                    status == "all" || (status == "active" && it.getString("status") in FoodCustomerBackend.ACTIVE) || it.getString("status") == status
                }.map { it.orderJson() }))
            }
        }
        get("$SELLER/orders/{id}") { p -> withOrder(p) { ok(it.orderJson()) } }
        route("PUT", "$SELLER/orders/{id}") { p ->
            val body = json()
            withOrder(p, body.optInt("organization_id")) { order ->
                editOrder(order, body)?.let { return@withOrder it }
                if (body.has("seller_comment")) order.put("seller_comment", body.optString("seller_comment").ifBlank { null })
                ok(order.orderJson())
            }
        }
        // A delivery order goes to the couriers: CourierBackend gets its request, the order shows it as dispatched, then its courier's stages.
        post("$SELLER/orders/{id}/start-delivery") { p ->
            val body = json()
            withOrder(p, body.optInt("organization_id")) { order ->
                if (order.optString("fulfillment_method") != "delivery" || order.getString("status") !in setOf("accepted", "preparing", "ready")) {
                    return@withOrder fail(409, "Курьера можно вызвать для принятого заказа с доставкой")
                }
                if (order.optString("delivery_status") !in setOf("awaiting_seller_confirmation", "dispatch_queued", "dispatch_failed", "dispatch_failed_timeout")) {
                    return@withOrder fail(409, "Курьер уже вызван")
                }
                val s = storefrontOf(order.getInt("organization_id"))!!
                val total = order.getJSONObject("money").optInt("customer_total_amount")
                // Paid at the door until the seller confirms it: cash, or a card the courier takes at a terminal.
                val atDoor = DOOR_METHODS[order.optString("payment_method")]?.takeIf { order.optString("payment_status") != "paid" }
                val r = obj("source_type" to "food_order", "food_order_id" to order.getInt("id"), "food_order_code" to order.getString("public_code"),
                    "organization_id" to order.getInt("organization_id"), "storefront_id" to s.getInt("id"), "pickup_point_id" to s.getInt("pickup_point_id"),
                    "creator_user_id" to seller(this), "customer_user_id" to order.getInt("customer_user_id"), "recipient_name" to order.optString("customer_name").ifBlank { null },
                    "recipient_phone" to order.optString("customer_phone").ifBlank { null }, "delivery_address" to order.optString("delivery_address"),
                    "delivery_zone_id" to order.opt("delivery_zone_id"), "scheduled_for" to body.optString("pickup_eta_at").ifBlank { null },
                    "required_courier_type" to body.optString("required_courier_type").ifBlank { null }, "payer_source" to "organization",
                    "payer_organization_id" to order.getInt("organization_id"), "payer_organization_name" to s.getString("title"),
                    "customer_payment" to obj("expected_method" to (atDoor ?: "paid"), "status" to if (atDoor != null) "pending" else "not_required",
                        "amount_kopecks" to if (atDoor != null) total * 100 else 0))
                r.keys().asSequence().toList().filter(r::isNull).forEach(r::remove)
                val created = CourierBackend.current!!.addSellerRequest(r)
                order.put("courier_request_id", created.getInt("id")).put("delivery_status", "dispatch_created")
                event(order, order.getString("status"), order.getString("status"), "Вызван курьер, заявка ${created.getString("public_code")}")
                ok(order.orderJson())
            }
        }
        // Offline payment (transfer, cash or card to the courier, at pickup) is confirmed by the seller; online payment only by the bank.
        post("$SELLER/orders/{id}/confirm-payment") { p ->
            val body = json()
            withOrder(p, body.optInt("organization_id")) { order ->
                if (order.optString("payment_method") !in setOf("online_transfer", "pay_on_pickup", "cash_courier", "card_courier")) {
                    return@withOrder fail(409, "Эту оплату подтверждает банк")
                }
                if (order.optString("payment_status") == "paid" || order.getString("status").startsWith("canceled")) return@withOrder fail(409, "Оплату уже нельзя подтвердить")
                order.put("payment_status", "paid")
                event(order, order.getString("status"), order.getString("status"), body.optString("note").ifBlank { "Оплата подтверждена" })
                ok(order.orderJson())
            }
        }
        post("$SELLER/orders/{id}/{action}") { p ->
            val body = json()
            withOrder(p, body.optInt("organization_id")) { order ->
                val to = when (p["action"]) {
                    "accept" -> "accepted"
                    "start-preparing" -> "preparing"
                    "mark-ready" -> "ready"
                    "cancel" -> "canceled_by_seller"
                    "status" -> body.optString("status")
                    else -> return@withOrder fail(404, "Нет такого действия")
                }
                val from = order.getString("status")
                if (from !in FoodCustomerBackend.ACTIVE || to !in NEXT[from].orEmpty()) return@withOrder fail(409, "Нельзя перевести заказ из «$from» в «$to»")
                order.put("status", to)
                body.optString("ready_at").ifBlank { null }?.let { order.put("ready_at", it) }
                if (to == "canceled_by_seller") order.put("cancel_reason", body.optString("reason").ifBlank { null })
                event(order, from, to, body.optString("reason").ifBlank { body.optString("note").ifBlank { null } })
                ok(order.orderJson())
            }
        }
        post("$SELLER/orders/{id}/incoming/snooze") { p ->
            val body = json()
            withOrder(p, body.optInt("organization_id")) { order ->
                event(order, order.getString("status"), order.getString("status"), "Отложен")
                ok(order.orderJson().put("snoozed_until", OffsetDateTime.parse(now()).plusMinutes(body.optLong("minutes", 5)).toString()))
            }
        }
        post("$SELLER/orders/manual") {
            val body = json()
            withOrg(body.optInt("organization_id")) { org ->
                val phone = body.optString("customer_phone")
                val customer = runCatching { AuthBackend.current!!.signIn(phone).getInt("user_id") }.getOrNull() ?: return@withOrg fail(422, "Неверный номер телефона")
                val items = body.optJSONArray("items")?.objects().orEmpty().map { it.getInt("product_id") to it.getInt("quantity") }
                val storefront = storefrontOf(org)?.getInt("id") ?: return@withOrg fail(404, "Витрина не создана")
                val reply = shop.place(customer, storefront, items, body.optString("fulfillment_method", "pickup"), body, null)
                if (reply.status != 200) return@withOrg reply
                val order = shop.orders.last().put("customer_phone", phone).put("source", "manual")
                body.optString("customer_name").trim().takeIf { it.isNotEmpty() }?.let { order.put("customer_name", it) }
                ok(order.orderJson())
            }
        }
        get("$SELLER/orders/{id}/chat") { p -> withOrder(p) { ok(shop.chatJson(it, "seller")) } }
        post("$SELLER/orders/{id}/chat/messages") { p ->
            val body = json()
            withOrder(p, body.optInt("organization_id")) { shop.chatMessage(it, "seller", seller(this)!!, body.optString("text")) }
        }
        post("$SELLER/orders/{id}/chat/read") { p ->
            val body = json()
            withOrder(p, body.optInt("organization_id")) { shop.chatRead(it, "seller", body) }
        }
        get("$SELLER/qr-ads/campaigns") { withOrg { org ->
            val s = storefrontOf(org)!!
            val mine = store.qrCampaigns.filter { it.getInt("storefront_id") == s.getInt("id") }.map { campaignJson(it, s) }
            ok(obj("items" to mine, "total" to mine.size, "storefront" to obj("service_city_timezone" to FoodCustomerBackend.ZONE), "server_now" to now()))
        } }
        get("$SELLER/qr-ads/campaigns/{id}") { p -> withOrg { org ->
            val s = storefrontOf(org)!!
            val c = store.qrCampaigns.firstOrNull { it.getInt("id").toString() == p["id"] && it.getInt("storefront_id") == s.getInt("id") }
                ?: return@withOrg fail(404, "Кампания не найдена")
            val today = java.time.LocalDate.now(ZoneId.of(FoodCustomerBackend.ZONE))
            val from = query["date_from"]?.let(java.time.LocalDate::parse) ?: today.minusDays(6)
            val to = query["date_to"]?.let(java.time.LocalDate::parse) ?: today
            val links = c.getJSONArray("links").objects()
            val visits = links.flatMap { l -> l.getJSONArray("visits").objects().map { l to it } }
            val inRange = visits.filter { (_, v) -> day(v) in from..to }
            val series = generateSequence(from) { it.plusDays(1) }.takeWhile { it <= to }
                .map { d -> obj("bucket" to d.toString(), "label" to "%02d.%02d".format(d.dayOfMonth, d.monthValue), "total" to inRange.count { day(it.second) == d }) }.toList()
            val linkJson = links.map { l ->
                val mine = inRange.filter { it.first === l }.map { it.second.getString("device_type") }
                obj("id" to l.getInt("id"), "campaign_id" to c.getInt("id"), "title" to l.getString("title"), "district" to l.optString("district"),
                    "placement" to l.optString("placement"), "status" to l.optString("status", "active"), "visits_count" to mine.size,
                    "visits_android" to mine.count { it == "android" }, "visits_iphone" to mine.count { it == "iphone" }, "visits_other" to mine.count { it == "other" })
            }
            ok(obj("campaign" to campaignJson(c, s), "server_now" to now(),
                "range" to obj("timezone" to FoodCustomerBackend.ZONE, "date_from" to from.toString(), "date_to" to to.toString()),
                "summary" to obj("total" to inRange.size, "today" to visits.count { day(it.second) == today }, "last_7d" to visits.count { day(it.second) > today.minusDays(7) },
                    "qr_links_count" to links.size, "active_qr_links_count" to links.count { it.optString("status", "active") == "active" }),
                "series" to series, "devices" to inRange.groupBy { it.second.getString("device_type") }.map { (d, v) -> obj("device_type" to d, "total" to v.size) },
                "links" to linkJson,
                "analysis" to obj("best_link" to linkJson.maxByOrNull { it.getInt("visits_count") }?.takeIf { it.getInt("visits_count") > 0 }?.let { obj("title" to it.getString("title")) },
                    "best_bucket" to series.maxByOrNull { it.getInt("total") }?.takeIf { it.getInt("total") > 0 }?.let { obj("label" to it.getString("label")) },
                    "trend" to "stable", "weak_links" to linkJson.filter { it.getInt("visits_count") == 0 })))
        } }
        get("$SELLER/notifications") {
            withOrg { org ->
                val mine = notificationsOf(org).filter { query["filter"] != "unread" || it.isNull("read_at") }
                val limit = query["limit"]?.toIntOrNull() ?: 50
                val offset = query["offset"]?.toIntOrNull() ?: 0
                ok(obj("items" to mine.drop(offset).take(limit), "total" to mine.size, "unread_count" to notificationsOf(org).count { it.isNull("read_at") },
                    "has_more" to (offset + limit < mine.size)))
            }
        }
        get("$SELLER/notifications/unread-count") { withOrg { org -> ok(obj("unread_count" to notificationsOf(org).count { it.isNull("read_at") })) } }
        route("PATCH", "$SELLER/notifications/{id}/read") { p ->
            val body = json()
            withOrg(body.optInt("organization_id")) { org ->
                val n = notificationsOf(org).firstOrNull { it.getInt("id").toString() == p["id"] } ?: return@withOrg fail(404, "Уведомление не найдено")
                n.put("read_at", if (body.optBoolean("is_read", true)) now() else JSONObject.NULL)
                ok(n)
            }
        }
        post("$SELLER/notifications/mark-all-read") {
            withOrg(json().optInt("organization_id")) { org ->
                notificationsOf(org).filter { it.isNull("read_at") }.forEach { it.put("read_at", now()) }
                ok(obj("ok" to true))
            }
        }
        get("$SELLER/settings") { withOrg { org -> ok(settingsOf(this, org)) } }
        route("PATCH", "$SELLER/settings") {
            val body = json()
            withOrg(body.optInt("organization_id")) { org ->
                val prefs = settingsOf(this, org).getJSONObject("preferences")
                body.keys().asSequence().filter { it != "organization_id" }.toList().forEach { prefs.put(it, body.get(it)) }
                ok(settingsOf(this, org))
            }
        }
        get("$NEWS") { withOrg { org ->
            val user = seller(this)
            val items = newsOf(org).map { it.newsJson(user) }
            val limit = query["limit"]?.toIntOrNull() ?: 100
            val offset = query["offset"]?.toIntOrNull() ?: 0
            ok(obj("items" to items.drop(offset).take(limit), "total" to items.size, "unread" to items.count { !it.getBoolean("is_read") },
                "limit" to limit, "offset" to offset))
        } }
        get("$NEWS/{id}") { p -> withOrg { org ->
            newsOf(org).firstOrNull { it.getInt("id").toString() == p["id"] }?.let { ok(it.newsJson(seller(this))) } ?: fail(404, "Новость не найдена")
        } }
        post("$NEWS/{id}/read") { p -> withOrg(json().optInt("organization_id")) { org ->
            val n = newsOf(org).firstOrNull { it.getInt("id").toString() == p["id"] } ?: return@withOrg fail(404, "Новость не найдена")
            store.newsReads += "${seller(this)}:${n.getInt("id")}"
            ok(n.newsJson(seller(this)))
        } }
    }

    private fun seller(call: Call) = FoodCustomerBackend.customer(call)

    /** Whether the caller owns organization [org] (AuthBackend keeps who does). */
    private fun owns(call: Call, org: Int) = seller(call) != null && AuthBackend.current?.organization(org)?.optInt("owner_user_id") == seller(call)

    /** Runs [work] for the organization of the request (query or body) once a seller is known. */
    private fun Call.withOrg(bodyOrg: Int = 0, work: (Int) -> Reply): Reply {
        seller(this)?.takeIf { it > 0 } ?: return fail(401, "Требуется вход")
        val org = query["organization_id"]?.toIntOrNull() ?: bodyOrg
        if (org <= 0) return fail(400, "organization_id is required")
        if (shop.storefronts.none { it.optInt("organization_id") == org }) return fail(404, "Контекст продавца не найден")
        if (!owns(this, org)) return fail(403, "Нет доступа к кабинету этой организации")
        syncNotifications(org)
        return work(org)
    }

    private fun Call.withOrder(p: Map<String, String>, bodyOrg: Int = 0, work: (JSONObject) -> Reply) = withOrg(bodyOrg) { org ->
        ordersOf(org).firstOrNull { it.getInt("id").toString() == p["id"] }?.let(work) ?: fail(404, "Заказ не найден")
    }

    private fun storefrontOf(org: Int) = shop.storefronts.firstOrNull { it.optInt("organization_id") == org }
    private fun cityZones(point: JSONObject) = courierZones.filter { it.getInt("service_city_id") == point.getInt("service_city_id") }.sortedBy { it.optInt("sort_order") }
    private fun courierRequestsOf(org: Int) = CourierBackend.current?.requests.orEmpty().filter { it.optInt("organization_id") == org }

    /** A courier request as the seller's list reads it: the pickup point and the accepted courier spelled out. */
    private fun sellerRequestJson(r: JSONObject): JSONObject = JSONObject(r.toString()).apply {
        remove("events"); remove("volunteers")
        CourierBackend.current!!.points.firstOrNull { it.getInt("id") == r.getInt("pickup_point_id") }?.let { point ->
            put("pickup_point_title", point.getString("title")).put("pickup_point_address", point.optString("address"))
            put("service_city_timezone", cities.firstOrNull { it.getInt("id") == point.getInt("service_city_id") }?.optString("timezone"))
        }
        r.optInt("accepted_courier_user_id").takeIf { it > 0 }?.let { put("accepted_courier_name", "Курьер #$it") }
    }

    /** The recipient's tracking link of courier request [r], made once (a token in the form DeliveryLinkActivity accepts). */
    private fun shareLink(r: JSONObject): JSONObject = store.shareLinks.getOrPut(r.getInt("id")) {
        val url = "https://delivery-app.example/d/" + (1..12).map { (('a'..'z') + ('0'..'9')).random() }.joinToString("")
        obj("url" to url, "share_text" to "Доставка ${r.getString("public_code")}: следите за курьером по ссылке $url", "sms_text" to "Доставка ${r.getString("public_code")}: $url")
    }

    /** The seeded address nearest to a point, within 60 m (as AddressBackend resolves one), or null. */
    private fun addressAt(lat: Double, lng: Double): String? = geoAddresses.map { it to Math.hypot((it.getDouble("lat") - lat) * 111_000, (it.getDouble("lng") - lng) * 111_000 * Math.cos(Math.toRadians(lat))) }
        .filter { it.second <= 60 }.minByOrNull { it.second }?.first?.let { "${it.getString("city")}, ${it.getString("street")}, д ${it.getString("house")}" }

    private fun productsOf(org: Int) = storefrontOf(org)?.optJSONArray("products")?.objects().orEmpty()
    private fun ordersOf(org: Int) = shop.orders.filter { it.optInt("organization_id") == org }
    private fun notificationsOf(org: Int) = store.notifications.filter { it.getInt("organization_id") == org }.reversed()
    private fun newsOf(org: Int) = store.news.filter { it.optInt("organization_id", org) == org }

    /** Categories named by the seeded products count as created; the seller adds more here. */
    private fun categoriesOf(org: Int): List<JSONObject> {
        val s = storefrontOf(org) ?: return emptyList()
        productsOf(org).filter { p -> store.categories.none { it.getInt("id") == p.optInt("category_id") } && p.has("category_name") }
            .distinctBy { it.getInt("category_id") }
            .forEach { store.categories += obj("id" to it.getInt("category_id"), "storefront_id" to s.getInt("id"), "name" to it.getString("category_name"), "sort_order" to 0, "is_active" to true) }
        return store.categories.filter { it.getInt("storefront_id") == s.getInt("id") }.sortedWith(compareBy({ it.optInt("sort_order") }, { it.getInt("id") }))
    }

    /** Applies the product fields of [body]; a fault is answered as a Reply, success gives null. */
    private fun editProduct(org: Int, product: JSONObject, body: JSONObject): Reply? {
        val category = body.optInt("category_id", product.optInt("category_id"))
        val c = categoriesOf(org).firstOrNull { it.getInt("id") == category } ?: return fail(422, "Выберите категорию")
        if (body.has("name") && body.optString("name").isBlank() || !body.has("name") && !product.has("name")) return fail(422, "Укажите название")
        if (body.has("price") && body.optInt("price", -1) < 0) return fail(422, "Укажите цену")
        listOf("name", "description", "price", "old_price", "image_url", "is_active", "sort_order", "ingredients", "calories", "proteins",
            "fats", "carbs", "seller_price_mode", "seller_net_target_amount", "extra_images").filter { body.has(it) }.forEach { product.put(it, body.get(it)) }
        product.put("category_id", c.getInt("id")).put("category_name", c.getString("name")).put("is_available", product.optBoolean("is_active", true))
        return null
    }

    private fun syncNotifications(org: Int) {
        ordersOf(org).filter { it.getInt("id") !in store.notified }.forEach { order ->
            store.notified += order.getInt("id")
            store.notifications += obj("id" to store.notifications.size + 1, "organization_id" to org, "type" to "order.created",
                "title" to "Новый заказ ${order.getString("public_code")}", "body" to "Заказ на ${order.getJSONObject("money").optInt("customer_total_amount")} ₽ ждёт подтверждения",
                "entity_type" to "order", "entity_id" to order.getInt("id"), "deep_link" to "/seller/orders/${order.getInt("id")}",
                "created_at" to order.optString("created_at", now()), "read_at" to JSONObject.NULL)
        }
    }

    private fun settingsOf(call: Call, org: Int): JSONObject {
        val user = seller(call) ?: 0
        val account = AuthBackend.current?.userOf(call)
        return store.settings.getOrPut(user) {
            obj("profile" to obj("display_name" to listOfNotNull(account?.optString("first_name"), account?.optString("last_name")).joinToString(" ").trim(),
                    "phone" to account?.optString("phone"), "phone_verified" to (account != null)),
                "organization" to obj("id" to org, "name" to storefrontOf(org)?.getString("title"), "role" to "owner",
                    "storefronts" to shop.storefronts.filter { it.optInt("organization_id") == org }.map { obj("id" to it.getInt("id"), "title" to it.getString("title")) }),
                "preferences" to obj("density" to "comfortable", "default_landing" to "dashboard"))
        }
    }

    /** A campaign with its visit counts as of today (the visits are the seeded scan log). */
    private fun campaignJson(c: JSONObject, s: JSONObject): JSONObject {
        val today = java.time.LocalDate.now(ZoneId.of(FoodCustomerBackend.ZONE))
        val visits = c.getJSONArray("links").objects().flatMap { it.getJSONArray("visits").objects() }
        return JSONObject(c.toString()).apply { remove("links") }.put("storefront_title", s.getString("title"))
            .put("qr_links_count", c.getJSONArray("links").length()).put("visits_count", visits.size)
            .put("visits_today", visits.count { day(it) == today }).put("visits_7d", visits.count { day(it) > today.minusDays(7) })
            .put("service_city_timezone", FoodCustomerBackend.ZONE)
    }

    /** The day of a visit: days_ago counts back from today, so the seed stays current. */
    private fun day(visit: JSONObject) = java.time.LocalDate.now(ZoneId.of(FoodCustomerBackend.ZONE)).minusDays(visit.optLong("days_ago"))

    /** A delivery order follows its courier request's [stage]: its delivery status, and once the courier has it, delivering, then completed, each in its history. */
    fun courierStage(orderId: Int, stage: String) {
        val order = shop.orders.firstOrNull { it.getInt("id") == orderId } ?: return
        order.put("delivery_status", stage)
        val from = order.getString("status")
        val to = when {
            stage in setOf("picked_up", "on_the_way") && from in setOf("accepted", "preparing", "ready") -> "delivering"
            stage == "delivered" && from in setOf("accepted", "preparing", "ready", "delivering") -> "completed"
            else -> return
        }
        order.put("status", to)
        event(order, from, to, if (to == "delivering") "Курьер забрал заказ" else "Заказ доставлен")
    }

    private fun event(order: JSONObject, from: String, to: String, note: String?) {
        store.events.getOrPut(order.getInt("id")) { mutableListOf() } += obj("id" to store.events.values.sumOf { it.size } + 1, "from_status" to from,
            "to_status" to to, "note" to note, "created_at" to now())
    }

    /** Applies the status, ready time and lines of a seller's order edit; a fault is answered as a Reply. */
    private fun editOrder(order: JSONObject, body: JSONObject): Reply? {
        val from = order.getString("status")
        val to = body.optString("status").ifBlank { from }
        if (to != from && to !in NEXT[from].orEmpty()) return fail(409, "Нельзя перевести заказ из «$from» в «$to»")
        body.optJSONArray("items")?.objects()?.let { lines ->
            if (lines.isEmpty() || lines.any { it.optInt("quantity") <= 0 }) return fail(422, "В заказе должны быть товары")
            val products = storefrontOf(order.optInt("organization_id"))?.optJSONArray("products")?.objects().orEmpty().associateBy { it.getInt("id") }
            val items = lines.map { line ->
                val product = products[line.getInt("product_id")] ?: return fail(422, "Товар #${line.getInt("product_id")} не найден")
                obj("product_id" to product.getInt("id"), "product_name" to product.getString("name"), "unit_price" to product.getInt("price"),
                    "quantity" to line.getInt("quantity"), "line_total" to product.getInt("price") * line.getInt("quantity"), "modifiers" to JSONArray())
            }
            val food = items.sumOf { it.getInt("line_total") }
            val discount = shop.couponDiscount(order, food)
            order.optJSONObject("coupon")?.put("discount_amount", discount)
            val money = order.getJSONObject("money")
            money.put("food_subtotal_amount", food).put("food_discount_amount", discount).put("food_customer_amount", food - discount)
                .put("customer_total_amount", food - discount + money.optInt("customer_delivery_amount"))
            order.put("items", JSONArray(items)).put("items_count", items.sumOf { it.getInt("quantity") })
        }
        if (body.has("ready_at")) order.put("ready_at", body.optString("ready_at").ifBlank { null })
        if (to != from) {
            order.put("status", to)
            event(order, from, to, null)
        }
        return null
    }

    private fun JSONObject.storefrontJson() = JSONObject(toString()).apply { remove("products"); put("is_active", optBoolean("is_active", true)) }
    private fun JSONObject.productJson() = JSONObject(toString()).put("storefront_id", shop.storefronts.first { s -> s.getJSONArray("products").objects().any { it.getInt("id") == getInt("id") } }.getInt("id"))
        .put("is_active", optBoolean("is_active", true))
    private fun JSONObject.orderJson() = shop.withChat(this, "seller").put("total_amount", getJSONObject("money").optInt("customer_total_amount"))
        .put("events", JSONArray(store.events[getInt("id")].orEmpty()))
    private fun JSONObject.newsJson(user: Int?) = JSONObject(toString()).put("is_read", "$user:${getInt("id")}" in store.newsReads)

    private fun now() = OffsetDateTime.now(ZoneId.of(FoodCustomerBackend.ZONE)).truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

    companion object {
        const val SELLER = "/api/seller/food"
        const val NEWS = "/api/mobile/food/seller/news"
        /** Allowed moves of an order's status as the seller makes them. */
        val NEXT = mapOf(
            "new" to setOf("accepted", "canceled_by_seller"),
            "accepted" to setOf("preparing", "ready", "canceled_by_seller"),
            "preparing" to setOf("ready", "canceled_by_seller"),
            "ready" to setOf("delivering", "handoff", "completed", "canceled_by_seller"),
            "delivering" to setOf("completed", "delivery_failed"),
            "handoff" to setOf("completed"),
        )
        /** How the courier takes a payment made at the door, by the order's payment method. */
        private val DOOR_METHODS = mapOf("cash_courier" to "cash", "card_courier" to "terminal")
        private val stores = java.util.WeakHashMap<JSONObject, Store>()
        /** The seller side of this start (every host's area shares one store): the courier stand-in moves a delivery order through it. */
        var current: FoodBackend? = null
        val HOSTS = listOf("zato-kupol.ru", "seller.example", "food-api.example", "backend.example", "delivery-api.example", "seller-api.example", "service.example")
        /** One area per host the app's seller calls use, all on one store. */
        val areas: Array<(JSONObject) -> Area> = HOSTS.map { host -> { seed: JSONObject -> FoodBackend(seed, host) } }.toTypedArray()
    }
}
