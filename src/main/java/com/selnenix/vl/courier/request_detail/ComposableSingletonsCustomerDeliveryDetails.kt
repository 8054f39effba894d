/*
 * Holds shared composable button labels for a customer delivery screen, one reading "Cancel
 * delivery" and one "Chat with courier", reused rather than rebuilt.
 */
package com.selnenix.vl.courier.request_detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("All")
internal object ComposableSingletonsCustomerDeliveryDetails {
  internal val lambda1035789936: @Composable RowScope.() -> Unit =
      @Composable() {
    Text(text = "Отменить доставку")
  }

  internal val lambda1132377669: @Composable RowScope.() -> Unit =
      @Composable() {
    Text(text = "Чат с курьером")
  }
}
