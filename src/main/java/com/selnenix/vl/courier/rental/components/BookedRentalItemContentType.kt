package com.selnenix.vl.courier.rental.components

// Every booked rental item shares the same (null) content type.
internal object BookedRentalItemContentType : (Any?) -> Any? {
    /**
     * Ignores the item, so all items share one type and can reuse compositions.
     */
    override fun invoke(item: Any?): Any? = null
}
