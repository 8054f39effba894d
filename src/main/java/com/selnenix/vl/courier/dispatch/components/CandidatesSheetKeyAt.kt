/*
 * Turns an item-based key function into an index-based one. The boxed index is narrowed to Int,
 * the item at that index is read from items, and that item is handed to key.
 */
package com.selnenix.vl.courier.dispatch.components

import kotlin.jvm.internal.Lambda

class CandidatesSheetKeyAt(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Lambda<Any?>(1), Function1<Any?, Any?> {
    override fun invoke(index: Any?): Any? {
        // A non-Number index throws ClassCastException before any lookup happens.
        return invoke((index as Number).toInt())
    }

    fun invoke(index: Int): Any? {
        return key.invoke(items.get(index))
    }
}
