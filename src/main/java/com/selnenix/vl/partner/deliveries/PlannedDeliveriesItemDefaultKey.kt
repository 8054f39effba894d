package com.selnenix.vl.partner.deliveries

// Default content type for every planned delivery item: none.
object PlannedDeliveriesItemDefaultKey : Function1<Any?, Nothing?> {
    /**
     * Ignores the item, so every item maps to the same null value.
     */
    override fun invoke(item: Any?): Nothing? = null
}
