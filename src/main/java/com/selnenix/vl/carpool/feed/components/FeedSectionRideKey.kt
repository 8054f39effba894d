/*
 * Adapts an item-based key function to index lookup over items.
 */
package com.selnenix.vl.carpool.feed.components

class FeedSectionRideKey(
    private val key: (Any?) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
