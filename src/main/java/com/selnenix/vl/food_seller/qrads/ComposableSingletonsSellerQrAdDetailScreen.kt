/*
 * Holds fixed composable lambdas for the seller QR ad detail screen as fields of one object, so
 * each is built once and every use shares that instance. emptyQrPointsCard nests emptyQrPointsText
 * inside a SectionCard.
 */
package com.selnenix.vl.food_seller.qrads

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selnenix.vl.food_seller.storefront.components.SectionCard
import com.selnenix.vl.food_seller.storefront.components.SectionLabel
import com.selnenix.vl.food_seller.storefront.components.StorefrontColors

internal object ComposableSingletonsSellerQrAdDetailScreen {
  /**
   * Section heading for a lazy list item, with 4 dp padding on the left and right.
   */
  internal val qrPointsLabel: @Composable LazyItemScope.() -> Unit = {
    SectionLabel("QR-точки", Modifier.padding(horizontal = 4.dp))
  }

  /**
   * Its ColumnScope receiver comes from the SectionCard content lambda in emptyQrPointsCard.
   */
  internal val emptyQrPointsText: @Composable ColumnScope.() -> Unit = {
    Text("QR-точек пока нет", color = StorefrontColors.textSecondary)
  }

  // Card shown when the ad has no QR points
  internal val emptyQrPointsCard: @Composable LazyItemScope.() -> Unit = {
    SectionCard { emptyQrPointsText() }
  }

  /**
   * The null contentDescription marks the icon as decorative. Padding comes before size, so the 24
   * dp icon takes 42 dp in total (9 + 24 + 9).
   */
  internal val placeIcon: @Composable () -> Unit = {
    Icon(
      Icons.Outlined.Place,
      contentDescription = null,
      modifier = Modifier.padding(9.dp).size(24.dp),
    )
  }
}
