/*
 * Gathers the fixed title, cancel label and empty slot used by the storefront card's point-picking
 * dialog.
 */
package com.selnenix.vl.home.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object ComposableSingletonsHomeStorefrontCard {
  /**
   * No font size is set, so the text takes the surrounding text style.
   */
  internal val pickPointTitle: @Composable () -> Unit = { ->
    Text(
      text = "Выберите точку",
      fontWeight = FontWeight.Bold
    )
  }

  internal val cancelTextButtonText: @Composable (RowScope.() -> Unit) = { ->
    Text(text = "Отмена")
  }

  /**
   * Renders nothing, which fills a required slot with no visible content.
   */
  internal val emptyContent: @Composable () -> Unit = { ->
  }
}
