package com.selnenix.vl.food_customer.catalog.components

import com.selnenix.vl.FoodPublicBundleDto

class BundleRowContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<FoodPublicBundleDto>,
) : (Int) -> Any? {
    /**
     * Passes the bundle at position p1 to contentType; p1 must be within items.
     */
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
