package com.selnenix.vl.food_customer.catalog.components

import com.selnenix.vl.FoodPublicBundleDto

class BundleRowContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<FoodPublicBundleDto>,
) : (Int) -> Any? {
    /**
     * Passes the bundle at that index to contentType; index must be within items.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
