package com.selnenix.vl.food_customer.product_detail.components

// Default key selector for lazy items: every item maps to a null key.
object PopularAdditionsNullKeyFunction : (Any?) -> Void? {
    /**
     * Void? admits only null, so no item ever gets its own key.
     */
    override fun invoke(ignored: Any?): Void? = null
}
