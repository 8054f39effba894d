/*
 * Returns null for any item, which gives every item the same content type.
 */
package com.selnenix.vl.courier.my_requests

object NullContentTypeLambda : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
