/*
 * Ignores its argument and always returns null, for any value passed.
 */
package com.selnenix.vl.support.components

object OperatorChatListDefaultKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
