/*
 * Keeps one reusable composable lambda that draws a white copy icon, labelled for accessibility as
 * copying the delivery number.
 */
package com.selnenix.vl.courier.request_detail

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Suppress("All")
internal object ComposableSingletonsCourierRequestDetailScreen {
  /**
   * Held as a field so every caller shares one instance.
   */
  internal val lambda1421008420: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.ContentCopy,
        contentDescription = "Скопировать номер доставки", tint = Color.White)
  }
}
