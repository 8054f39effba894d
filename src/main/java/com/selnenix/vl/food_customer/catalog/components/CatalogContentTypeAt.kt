package com.selnenix.vl.food_customer.catalog.components

import com.selnenix.vl.FoodPublicProductDto

class CatalogContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<FoodPublicProductDto>,
) : (Int) -> Any? {
    /**
     * Passes the product at that index to contentType; index must be within items.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
