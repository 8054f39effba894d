/*
 * Keeps a food cart for each user and storefront as one JSON string in private SharedPreferences.
 * Every mutator reads the stored JSON through readRoot, edits one part and rebuilds the whole
 * document through write. When write is not handed bundle lines, it re-reads the stored bundles
 * itself, and it always re-reads the coupon code, so both carry over. Product lines come from the
 * "lines_v2" array, or else from the legacy "lines" map of product id to count. Callers must pass
 * the comment and pending order key into write explicitly, and passing null for the key removes it
 * from storage.
 */
package com.selnenix.vl

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/** Локальное хранение корзины. */
object FoodCartStore {
    /**
     * Name of the single preferences file that holds every cart; each cart is one string entry in
     * it under cartKey.
     */
    private const val PREFS_NAME = "food_cart_store"

    /**
     * Returns a fresh mutable list that callers edit and hand back to write. When "lines_v2" is
     * present it wins even if empty, and the legacy map is read only when it is absent.
     */
    fun loadLines(context: Context, userId: Int, storefrontId: Int): MutableList<FoodCartLine> {
        val root = readRoot(context, userId, storefrontId)
        val linesV2 = root.optJSONArray("lines_v2")
        if (linesV2 != null) {
            val out = mutableListOf<FoodCartLine>()
            for (i in 0 until linesV2.length()) {
                // Array entries that are not JSON objects are skipped; invalid values are removed
                // by the filter below.
                linesV2.optJSONObject(i)?.let { o -> parseLine(o)?.let { out.add(it) } }
            }
            // Drops lines whose product id or quantity is zero or negative; quantities above 99
            // are not clamped here but on the next write.
            return out.filter { it.productId > 0 && it.quantity > 0 }.toMutableList()
        }

        // Legacy format maps product id strings to counts. For example, {"12": 150, "x": 3, "7":
        // 0} yields one line for product 12 with quantity 99; "x" is skipped as non-numeric and 7
        // is dropped as zero.
        val linesV1 = root.optJSONObject("lines") ?: return mutableListOf()
        val out = mutableListOf<FoodCartLine>()
        val keys = linesV1.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            val productId = k.toIntOrNull() ?: continue
            val qty = linesV1.optInt(k).coerceIn(0, 99)
            if (productId <= 0 || qty <= 0) continue
            // Legacy lines get the same plain identity that setQuantity builds, so later calls
            // keyed by product id find them.
            out.add(
                FoodCartLine(
                    identity = "$productId:0:",
                    productId = productId,
                    quantity = qty,
                ),
            )
        }
        return out
    }

    /**
     * Overwrites only the product lines and keeps the comment and pending order key; write reloads
     * the bundles and coupon itself.
     */
    fun replaceLines(context: Context, userId: Int, storefrontId: Int, lines: List<FoodCartLine>) {
        val comment = getComment(context, userId, storefrontId)
        val key = getPendingOrderKey(context, userId, storefrontId)
        write(context, userId, storefrontId, lines, comment, key)
    }

    /**
     * A missing array gives an empty list, and entries with a non-positive bundle id or quantity
     * are dropped.
     */
    fun loadBundleLines(context: Context, userId: Int, storefrontId: Int): MutableList<FoodBundleCartLine> {
        val root = readRoot(context, userId, storefrontId)
        val arr = root.optJSONArray("bundle_lines_v1") ?: return mutableListOf()
        val out = mutableListOf<FoodBundleCartLine>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            parseBundleLine(o)?.takeIf { it.bundleId > 0 && it.quantity > 0 }?.let { out.add(it) }
        }
        return out
    }

    /**
     * Merges by identity, and the summed quantity is capped at 99, so a stored 60 plus an added 50
     * gives 99. A new line is clamped to 1..99, so a requested 0 is stored as 1.
     */
    fun addBundleLine(context: Context, userId: Int, storefrontId: Int, line: FoodBundleCartLine) {
        val bundles = loadBundleLines(context, userId, storefrontId)
        val idx = bundles.indexOfFirst { it.identity == line.identity }
        if (idx >= 0) {
            val prev = bundles[idx]
            bundles[idx] = prev.copy(quantity = (prev.quantity + line.quantity).coerceAtMost(99))
        } else {
            bundles.add(line.copy(quantity = line.quantity.coerceIn(1, 99)))
        }
        // Passing a null key removes any stored pending order key while the product lines and
        // comment are rewritten unchanged.
        write(
            context = context,
            userId = userId,
            storefrontId = storefrontId,
            lines = loadLines(context, userId, storefrontId),
            comment = getComment(context, userId, storefrontId),
            key = null,
            explicitBundleLines = bundles,
        )
    }

    /**
     * Replaces the bundle list wholesale and, unlike the add and set methods, keeps the pending
     * order key.
     */
    fun replaceBundleLines(
        context: Context,
        userId: Int,
        storefrontId: Int,
        values: List<FoodBundleCartLine>,
    ) {
        write(
            context = context,
            userId = userId,
            storefrontId = storefrontId,
            lines = loadLines(context, userId, storefrontId),
            comment = getComment(context, userId, storefrontId),
            key = getPendingOrderKey(context, userId, storefrontId),
            explicitBundleLines = values,
        )
    }

    /**
     * Does nothing, not even a write, when no bundle has this identity. A quantity of zero or less
     * removes the bundle, and anything above 99 is stored as 99.
     */
    fun setBundleLineQuantity(
        context: Context,
        userId: Int,
        storefrontId: Int,
        identity: String,
        quantity: Int,
    ) {
        val bundles = loadBundleLines(context, userId, storefrontId)
        val idx = bundles.indexOfFirst { it.identity == identity }
        if (idx < 0) return
        if (quantity <= 0) bundles.removeAt(idx) else bundles[idx] = bundles[idx].copy(quantity = quantity.coerceAtMost(99))
        write(
            context = context,
            userId = userId,
            storefrontId = storefrontId,
            lines = loadLines(context, userId, storefrontId),
            comment = getComment(context, userId, storefrontId),
            key = null,
            explicitBundleLines = bundles,
        )
    }

    /**
     * Same merge rule as addBundleLine: a stored 3 plus an added 2 gives 5. The null key passed to
     * write clears the pending order key.
     */
    fun addLine(context: Context, userId: Int, storefrontId: Int, line: FoodCartLine) {
        val lines = loadLines(context, userId, storefrontId)
        val idx = lines.indexOfFirst { it.identity == line.identity }
        if (idx >= 0) {
            val prev = lines[idx]
            lines[idx] = prev.copy(quantity = (prev.quantity + line.quantity).coerceAtMost(99))
        } else {
            lines.add(line.copy(quantity = line.quantity.coerceIn(1, 99)))
        }
        val comment = getComment(context, userId, storefrontId)
        write(context, userId, storefrontId, lines, comment, null)
    }

    /**
     * Does nothing when the identity is unknown. A quantity of zero or less removes the line, and
     * one above 99 is stored as 99.
     */
    fun setLineQuantity(
        context: Context,
        userId: Int,
        storefrontId: Int,
        identity: String,
        quantity: Int,
    ) {
        val lines = loadLines(context, userId, storefrontId)
        val idx = lines.indexOfFirst { it.identity == identity }
        if (idx < 0) return
        if (quantity <= 0) {
            lines.removeAt(idx)
        } else {
            lines[idx] = lines[idx].copy(quantity = quantity.coerceAtMost(99))
        }
        val comment = getComment(context, userId, storefrontId)
        write(context, userId, storefrontId, lines, comment, null)
    }

    /**
     * Totals quantities per product across all variants and modifier combinations. For example,
     * two lines of product 5 with 2 and 3 give {5: 5}.
     */
    fun loadQuantities(context: Context, userId: Int, storefrontId: Int): MutableMap<Int, Int> {
        val lines = loadLines(context, userId, storefrontId)
        val totals = mutableMapOf<Int, Int>()
        lines
            .groupBy { it.productId }
            .forEach { (productId, group) ->
                totals[productId] = group.sumOf { it.quantity }
            }
        return totals
    }

    /**
     * Touches only the plain line whose identity is "$productId:0:", leaving other lines of the
     * same product as they are, so loadQuantities can report more than the value set here. Even
     * when there is nothing to change, such as a quantity of 0 with no matching line, it still
     * rewrites the cart with a null key.
     */
    fun setQuantity(context: Context, userId: Int, storefrontId: Int, productId: Int, quantity: Int) {
        val lines = loadLines(context, userId, storefrontId)
        val identity = "$productId:0:"
        val idx = lines.indexOfFirst { it.identity == identity }
        if (idx < 0 && quantity > 0) {
            lines.add(
                FoodCartLine(
                    identity = identity,
                    productId = productId,
                    quantity = quantity.coerceAtMost(99),
                ),
            )
        } else if (idx >= 0) {
            if (quantity <= 0) lines.removeAt(idx) else lines[idx] = lines[idx].copy(quantity = quantity.coerceAtMost(99))
        }

        val comment = getComment(context, userId, storefrontId)

        write(context, userId, storefrontId, lines, comment, null)
    }

    /**
     * Returns an empty string when no comment is stored or the stored data does not parse.
     */
    fun getComment(context: Context, userId: Int, storefrontId: Int): String {
        val root = readRoot(context, userId, storefrontId)
        return root.optString("comment", "")
    }

    /**
     * Null becomes an empty string, and surrounding whitespace is trimmed; the pending order key
     * is kept.
     */
    fun setComment(context: Context, userId: Int, storefrontId: Int, comment: String?) {
        val lines = loadLines(context, userId, storefrontId)
        val key = getPendingOrderKey(context, userId, storefrontId)
        write(context, userId, storefrontId, lines, comment?.trim().orEmpty(), key)
    }

    /**
     * Normalizes to trimmed upper case and returns null for an absent or blank value.
     */
    fun getCouponCode(context: Context, userId: Int, storefrontId: Int): String? {
        val root = readRoot(context, userId, storefrontId)
        return root.optString("coupon_code").trim().uppercase().ifBlank { null }
    }

    /**
     * Edits the stored root in place instead of going through write, so every other field stays
     * exactly as stored. Codes are cut to 40 characters after upper-casing.
     */
    fun setCouponCode(context: Context, userId: Int, storefrontId: Int, code: String?) {
        val root = readRoot(context, userId, storefrontId)
        val v = code?.trim()?.uppercase().orEmpty()
        if (v.isBlank()) {
            root.remove("coupon_code")
        } else {
            root.put("coupon_code", v.take(40))
        }
        prefs(context).edit().putString(cartKey(userId, storefrontId), root.toString()).apply()
    }

    /**
     * Removes the whole entry at once: lines, bundles, comment, coupon and pending order key.
     */
    fun clearCart(context: Context, userId: Int, storefrontId: Int) {
        prefs(context).edit().remove(cartKey(userId, storefrontId)).apply()
    }

    /**
     * Repeated calls return the same key until clearPendingOrderKey, clearCart or any mutator that
     * passes a null key removes it. A new random UUID is then created and stored with the current
     * cart.
     */
    fun getOrCreatePendingOrderKey(context: Context, userId: Int, storefrontId: Int): String {
        val existing = getPendingOrderKey(context, userId, storefrontId)
        if (existing != null) return existing

        val created = UUID.randomUUID().toString()

        val lines = loadLines(context, userId, storefrontId)
        val comment = getComment(context, userId, storefrontId)

        write(context, userId, storefrontId, lines, comment, created)

        return created
    }

    /**
     * Rewrites the cart unchanged apart from leaving out the pending order key.
     */
    fun clearPendingOrderKey(context: Context, userId: Int, storefrontId: Int) {
        val lines = loadLines(context, userId, storefrontId)
        val comment = getComment(context, userId, storefrontId)
        write(context, userId, storefrontId, lines, comment, null)
    }

    /**
     * Builds a brand-new root rather than patching the old one, so the legacy "lines" map and any
     * unknown fields disappear on the first write. A null explicitBundleLines means the stored
     * bundles are kept.
     */
    private fun write(
        context: Context,
        userId: Int,
        storefrontId: Int,
        lines: List<FoodCartLine>,
        comment: String,
        key: String?,
        explicitBundleLines: List<FoodBundleCartLine>? = null,
    ) {
        val arr = JSONArray()
        for (l in lines.filter { it.productId > 0 && it.quantity > 0 }) {
            arr.put(
                JSONObject().apply {
                    put("identity", l.identity)
                    put("product_id", l.productId)
                    l.variantId?.let { put("variant_id", it) }
                    put("modifier_option_ids", JSONArray(l.modifierOptionIds))
                    put("product_name", l.productName)
                    l.variantName?.let { put("variant_name", it) }
                    put("modifier_names", JSONArray(l.modifierNames))
                    put("unit_price", l.unitPrice)
                    // Product quantities are capped at 99 on the way out, which also covers
                    // oversized values read from storage.
                    put("quantity", l.quantity.coerceAtMost(99))
                },
            )
        }
        val bundleArr = JSONArray()
        // Reloading the stored bundles here lets callers that change only product lines leave the
        // bundles intact.
        for (b in (explicitBundleLines ?: loadBundleLines(context, userId, storefrontId)).filter { it.bundleId > 0 && it.quantity > 0 }) {
            bundleArr.put(
                JSONObject().apply {
                    put("identity", b.identity)
                    put("bundle_id", b.bundleId)
                    put("title", b.title)
                    b.imageUrl?.let { put("image_url", it) }
                    put("unit_price", b.unitPrice)
                    put("quantity", b.quantity)
                    put("component_names", JSONArray(b.componentNames))
                    val selections = JSONArray()
                    for (s in b.selections) {
                        selections.put(
                            JSONObject().apply {
                                put("group_id", s.groupId)
                                put("item_id", s.itemId)
                                s.variantId?.let { put("variant_id", it) }
                                put("modifier_option_ids", JSONArray(s.modifierOptionIds))
                            },
                        )
                    }
                    put("selections", selections)
                },
            )
        }
        // The coupon must be read before the new root replaces the entry, otherwise it would be
        // lost on every write.
        val couponCode = getCouponCode(context, userId, storefrontId)
        val root = JSONObject().apply {
            // loadLines never checks this number; it decides the format only by whether "lines_v2"
            // is present.
            put("schema_version", 3)
            put("lines_v2", arr)
            put("bundle_lines_v1", bundleArr)
            put("comment", comment)
            if (key != null) {
                put("pending_order_key", key)
            }
            if (couponCode != null) put("coupon_code", couponCode)
        }
        // apply() updates the in-memory preferences immediately and writes to disk in the
        // background, so a readRoot right after this sees the new value.
        prefs(context).edit().putString(cartKey(userId, storefrontId), root.toString()).apply()
    }

    /**
     * A key that is blank or only whitespace counts as absent.
     */
    private fun getPendingOrderKey(context: Context, userId: Int, storefrontId: Int): String? {
        val root = readRoot(context, userId, storefrontId)
        val pending = root.optString("pending_order_key").trim()

        return pending.ifBlank { null }
    }

    /**
     * A missing entry, or text that does not parse as a JSON object, yields an empty object, so
     * every reader falls back to its defaults.
     */
    private fun readRoot(context: Context, userId: Int, storefrontId: Int): JSONObject {
        val raw = prefs(context).getString(cartKey(userId, storefrontId), null).orEmpty()

        return runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
    }

    /**
     * Missing fields take defaults: quantity 1, and ids of 0, which loadLines later filters out. A
     * variant id of zero or less becomes null, and the helpers drop non-positive modifier ids and
     * blank names.
     */
    private fun parseLine(o: JSONObject): FoodCartLine {
        fun intList(a: JSONArray?): List<Int> {
            if (a == null) return emptyList()
            val out = mutableListOf<Int>()
            for (i in 0 until a.length()) {
                val v = a.optInt(i)
                if (v > 0) out.add(v)
            }
            return out
        }
        fun strList(a: JSONArray?): List<String> {
            if (a == null) return emptyList()
            val out = mutableListOf<String>()
            for (i in 0 until a.length()) {
                val v = a.optString(i)
                if (v.isNotBlank()) out.add(v)
            }
            return out
        }
        return FoodCartLine(
            identity = o.optString("identity"),
            productId = o.optInt("product_id"),
            variantId = o.optInt("variant_id").takeIf { it > 0 },
            modifierOptionIds = intList(o.optJSONArray("modifier_option_ids")),
            productName = o.optString("product_name"),
            variantName = o.optString("variant_name").takeIf { it.isNotBlank() },
            modifierNames = strList(o.optJSONArray("modifier_names")),
            unitPrice = o.optInt("unit_price"),
            quantity = o.optInt("quantity", 1),
        )
    }

    /**
     * Uses the same defaults and helper rules as parseLine; selection entries that are not objects
     * are skipped.
     */
    private fun parseBundleLine(o: JSONObject): FoodBundleCartLine {
        val selectionsArr = o.optJSONArray("selections") ?: JSONArray()
        fun intList(a: JSONArray?): List<Int> {
            if (a == null) return emptyList()
            val out = mutableListOf<Int>()
            for (i in 0 until a.length()) {
                val v = a.optInt(i)
                if (v > 0) out.add(v)
            }
            return out
        }
        fun strList(a: JSONArray?): List<String> {
            if (a == null) return emptyList()
            val out = mutableListOf<String>()
            for (i in 0 until a.length()) {
                val v = a.optString(i)
                if (v.isNotBlank()) out.add(v)
            }
            return out
        }
        val selections = buildList {
            for (i in 0 until selectionsArr.length()) {
                val e = selectionsArr.optJSONObject(i) ?: continue
                add(
                    FoodBundleSelectionDto(
                        groupId = e.optInt("group_id"),
                        itemId = e.optInt("item_id"),
                        variantId = e.optInt("variant_id").takeIf { it > 0 },
                        modifierOptionIds = intList(e.optJSONArray("modifier_option_ids")),
                    ),
                )
            }
        }
        return FoodBundleCartLine(
            identity = o.optString("identity"),
            bundleId = o.optInt("bundle_id"),
            title = o.optString("title"),
            imageUrl = o.optString("image_url").takeIf { it.isNotBlank() },
            unitPrice = o.optInt("unit_price"),
            quantity = o.optInt("quantity", 1),
            selections = selections,
            componentNames = strList(o.optJSONArray("component_names")),
        )
    }

    /**
     * Negative ids are clamped to 0, so user -1 and user 0 share a cart. For example, user 7 with
     * storefront 3 gives "u7_s3".
     */
    private fun cartKey(userId: Int, storefrontId: Int): String =
        "u${userId.coerceAtLeast(0)}_s${storefrontId.coerceAtLeast(0)}"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
