/*
 * Ignores its argument and returns null for every item passed in.
 */
package com.selnenix.vl.food_customer.catalog.components

object CatalogNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
