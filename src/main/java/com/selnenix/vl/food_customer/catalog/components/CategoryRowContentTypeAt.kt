package com.selnenix.vl.food_customer.catalog.components

class CategoryRowContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Pair<Int, String>>,
) : (Int) -> Any? {
    /**
     * Passes the pair at position p1 to contentType; p1 must be within items.
     */
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
