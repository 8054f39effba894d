/*
 * Key function that returns null for every item passed.
 */
package com.selnenix.vl

internal object DefaultItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? {
        return null
    }
}
