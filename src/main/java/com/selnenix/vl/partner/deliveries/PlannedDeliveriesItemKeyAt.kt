/*
 * Maps a list index to the key of the planned item there.
 */
package com.selnenix.vl.partner.deliveries

class PlannedDeliveriesItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
