/*
 * Ignores its argument and always returns null, whatever value is passed.
 */
package com.selnenix.vl.support.components

object ChatDetailDefaultKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
