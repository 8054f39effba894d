/*
 * Provides the single confirm-button label for a module-disabled dialog, as a Row-scoped lambda.
 */
package com.selnenix.vl.home.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsHomeModuleDisabledDialog {
  /**
   * At 15 sp, this label is one step larger than the 14 sp labels in the other dialog objects.
   */
  internal val confirmButtonText: @Composable (RowScope.() -> Unit) = { ->
    Text(
      text = "Понятно",
      fontSize = 15.sp,
      fontWeight = FontWeight.SemiBold
    )
  }
}
