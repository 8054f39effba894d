/*
 * Stores the cancel and go button labels for a promo-leave dialog as reusable Row-scoped lambdas.
 */
package com.selnenix.vl.home.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.selnenix.vl.home.HomeC

internal object ComposableSingletonsHomePromoLeaveDialog {
  /**
   * This label has the same text, colour and size as the auth dialog's cancel label.
   */
  internal val cancelButtonText: @Composable (RowScope.() -> Unit) = { ->
    Text(
      text = "Отмена",
      color = HomeC.textSecondary,
      fontSize = 14.sp
    )
  }

  internal val goButtonText: @Composable (RowScope.() -> Unit) = { ->
    Text(
      text = "Перейти",
      fontSize = 14.sp,
      fontWeight = FontWeight.SemiBold
    )
  }
}
