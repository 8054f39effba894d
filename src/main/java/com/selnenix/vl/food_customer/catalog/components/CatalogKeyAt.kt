package com.selnenix.vl.food_customer.catalog.components

import com.selnenix.vl.FoodPublicProductDto

class CatalogKeyAt(
    private val key: (Any) -> Any?,
    private val items: List<FoodPublicProductDto>,
) : (Int) -> Any? {
    /**
     * Passes the product at that index to key; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
