package com.selnenix.vl.food_seller.qrads

// Maps a lazy list index to the key of the item at that index
internal class ItemKeyLambda<T>(
  private val key: Function1<T, Any>,
  private val items: List<T>,
) : Function1<Int, Any?> {
  /**
   * Index must be within items or get throws; the key itself is never null.
   */
  override fun invoke(it: Int): Any = key.invoke(items.get(it))
}
