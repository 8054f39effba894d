package com.selnenix.vl.food_seller.qrads

// Maps a lazy list index to the content type of the item at that index
internal class ItemContentTypeLambda<T>(
  private val contentType: Function1<T, Any?>,
  private val items: List<T>,
) : Function1<Int, Any?> {
  /**
   * Index must be within items; a null content type is allowed.
   */
  override fun invoke(it: Int): Any? = contentType.invoke(items.get(it))
}
