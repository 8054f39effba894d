package com.selnenix.vl.courier.rental.components

/**
 * Ignores its argument and always returns null for any item.
 */
object NullItemLambda1 : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
