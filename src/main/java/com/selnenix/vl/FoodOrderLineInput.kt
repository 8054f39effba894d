/*
 * Holds one ordered product line, which apiFields turns into request fields.
 */
package com.selnenix.vl

data class FoodOrderLineInput(
    val productId: Int,
    val quantity: Int,
    val variantId: Int? = null,
    val modifierOptionIds: List<Int> = emptyList(),
) {
    fun apiFields(): Map<String, Any> = buildMap {
        put("product_id", productId)
        put("quantity", quantity)
        if (variantId != null) put("variant_id", variantId)
        // Duplicate ids are dropped and the rest sorted, so [3, 1, 3] is sent as [1, 3].
        if (modifierOptionIds.isNotEmpty()) put("modifier_option_ids", modifierOptionIds.distinct().sorted())
    }
}
