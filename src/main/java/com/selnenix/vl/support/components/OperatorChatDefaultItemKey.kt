/*
 * Returns null as the key for every item, whatever its value.
 */
package com.selnenix.vl.support.components

object OperatorChatDefaultItemKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
