/*
 * Holds one shared composable "Retry" label, typed as RowScope content so it can fill a button's
 * row slot.
 */
package com.selnenix.vl.courier.request_detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("All")
internal object ComposableSingletonsCustomerDeliveryMap {
  internal val lambda638485142: @Composable RowScope.() -> Unit =
      @Composable() {
    Text(text = "Повторить")
  }
}
