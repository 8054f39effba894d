package com.selnenix.vl.food_seller.qrads

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.selnenix.vl.FoodSellerQrPointDto

// Renders the QR point card for the item at the given lazy list index
internal class ItemContentLambda(
  private val items: List<FoodSellerQrPointDto>,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // scope is unused; index must be within items or get throws.
    QrPointCard(items.get(index))
  }
}
