/*
 * Maps a list index to a key by applying key to that item.
 */
package com.selnenix.vl.support.components

class ChatDetailItemKey(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
