package com.selnenix.vl.food_customer.catalog.components

import com.selnenix.vl.FoodPublicBundleDto

class BundleRowKeyAt(
    private val key: (Any) -> Any?,
    private val items: List<FoodPublicBundleDto>,
) : (Int) -> Any? {
    /**
     * Passes the bundle at that index to key; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
