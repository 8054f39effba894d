/*
 * Key function that ignores its argument and returns null for every item.
 */
package com.selnenix.vl.courier.dispatch.components

private class NullItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
