package com.selnenix.vl.food_customer.catalog.components

import com.selnenix.vl.FoodPublicProductDto

class CatalogContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<FoodPublicProductDto>,
) : (Int) -> Any? {
    /**
     * Passes the product at position p1 to contentType; p1 must be within items.
     */
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
