package com.selnenix.vl.courier.rental.components

/**
 * Content-type function that always returns null, whatever item it is given.
 */
object NullItemLambda13 : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
