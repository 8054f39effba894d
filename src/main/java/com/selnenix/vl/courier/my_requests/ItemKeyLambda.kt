/*
 * Maps a list index to the key of items[index]; an index out of range throws.
 */
package com.selnenix.vl.courier.my_requests

class ItemKeyLambda(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {

    override fun invoke(index: Int): Any = key(items[index])
}
