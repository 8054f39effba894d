package com.selnenix.vl.food_customer.catalog.components

class CategoryRowKeyAt(
    private val key: (Any) -> Any?,
    private val items: List<Pair<Int, String>>,
) : (Int) -> Any? {
    /**
     * Passes the id/name pair at that index to key; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
