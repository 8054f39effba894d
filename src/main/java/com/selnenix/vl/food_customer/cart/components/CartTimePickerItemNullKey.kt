/*
 * Returns null for every argument, whatever its type or value.
 */
package com.selnenix.vl.food_customer.cart.components

object CartTimePickerItemNullKey : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? = null
}
