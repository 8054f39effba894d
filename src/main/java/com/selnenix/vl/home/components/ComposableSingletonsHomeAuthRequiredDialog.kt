/*
 * Holds the two fixed button labels for an auth-required dialog as lambdas stored once in an
 * object. A caller passes them into a Row-scoped button slot.
 */
package com.selnenix.vl.home.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.selnenix.vl.home.HomeC

internal object ComposableSingletonsHomeAuthRequiredDialog {
  /**
   * Secondary colour and normal weight set this label apart from the SemiBold login label.
   */
  internal val cancelButtonText: @Composable (RowScope.() -> Unit) = { ->
    Text(
      text = "Отмена",
      color = HomeC.textSecondary,
      fontSize = 14.sp
    )
  }

  internal val loginButtonText: @Composable (RowScope.() -> Unit) = { ->
    Text(
      text = "Войти",
      fontSize = 14.sp,
      fontWeight = FontWeight.SemiBold
    )
  }
}
