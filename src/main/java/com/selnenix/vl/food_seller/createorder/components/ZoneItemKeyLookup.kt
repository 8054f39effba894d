/*
 * Maps a list index to the key that the key function gives for that zone.
 */
package com.selnenix.vl.food_seller.createorder.components

private class ZoneItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(items[index])
}
