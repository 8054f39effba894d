/*
 * Holds fixed composable lambdas for the seller QR ads screen: a decorative QR code icon and the
 * retry button label.
 */
package com.selnenix.vl.food_seller.qrads

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsSellerQrAdsScreen {
  /**
   * Padding of 10 dp before the 28 dp size gives a 48 dp footprint.
   */
  internal val qrCodeIcon: @Composable () -> Unit = {
    Icon(
      Icons.Outlined.QrCode2,
      contentDescription = null,
      modifier = Modifier.padding(10.dp).size(28.dp),
    )
  }

  internal val retryButtonText: @Composable RowScope.() -> Unit = {
    Text("Повторить")
  }
}
