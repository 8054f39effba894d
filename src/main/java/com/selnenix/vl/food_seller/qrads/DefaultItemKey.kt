package com.selnenix.vl.food_seller.qrads

// Default per-item lambda for lazy list items: always yields null
internal object DefaultItemKey : Function1<Any?, Nothing?> {
  /**
   * Ignores its argument; a null key makes the lazy list key items by position.
   */
  override fun invoke(item: Any?): Nothing? = null
}
