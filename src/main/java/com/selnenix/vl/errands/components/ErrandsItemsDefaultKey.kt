/*
 * Supplies a key function that returns null for every item, whatever it is.
 */
package com.selnenix.vl.errands.components

internal object ErrandsItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
