/*
 * Returns null for any item, whatever argument it is given.
 */
package com.selnenix.vl.food_customer.catalog.components

object BundleRowNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
