package com.selnenix.vl.food_customer.catalog.components

class CategoryRowKeyAt(
    private val key: (Any) -> Any?,
    private val items: List<Pair<Int, String>>,
) : (Int) -> Any? {
    /**
     * Passes the id/name pair at position p1 to key; an out-of-range index throws.
     */
    override fun invoke(p1: Int): Any? {
        return key(items[p1])
    }
}
