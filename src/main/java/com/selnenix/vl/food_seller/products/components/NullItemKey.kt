/*
 * Returns null for any item, and INSTANCE is one shared object exposed as a Java static field.
 */
package com.selnenix.vl.food_seller.products.components

class NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null

    companion object {
        @JvmField
        val INSTANCE = NullItemKey()
    }
}
