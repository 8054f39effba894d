/*
 * Supplies one shared spacer body for a lazy list on the home screen.
 */
package com.selnenix.vl.home.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsHomeScreen {
  /**
   * The LazyItemScope receiver means this lambda fits only as the content of a lazy list item,
   * where it adds 4 dp of vertical gap.
   */
  internal val spacerItem: @Composable LazyItemScope.() -> Unit = { ->
    Spacer(modifier = Modifier.height(4.dp))
  }
}
