/*
 * Keeps the guest banner's login and registration button labels as object-held lambdas for
 * Row-scoped button slots.
 */
package com.selnenix.vl.home.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsHomeGuestBanner {
  /**
   * This label matches the auth dialog's login label in text, size and weight, but it is a
   * separate instance.
   */
  internal val loginButtonText: @Composable (RowScope.() -> Unit) = { ->
    Text(
      text = "Войти",
      fontSize = 14.sp,
      fontWeight = FontWeight.SemiBold
    )
  }

  internal val registerButtonText: @Composable (RowScope.() -> Unit) = { ->
    Text(
      text = "Регистрация",
      fontSize = 14.sp,
      fontWeight = FontWeight.SemiBold
    )
  }
}
