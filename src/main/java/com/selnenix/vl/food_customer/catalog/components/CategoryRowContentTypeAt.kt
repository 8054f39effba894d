package com.selnenix.vl.food_customer.catalog.components

class CategoryRowContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Pair<Int, String>>,
) : (Int) -> Any? {
    /**
     * Passes the pair at that index to contentType; index must be within items.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
