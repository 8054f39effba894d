/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.selnenix.vl.courier.components

private object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
