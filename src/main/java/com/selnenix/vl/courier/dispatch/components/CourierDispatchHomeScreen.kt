package com.selnenix.vl.courier.dispatch.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The tint is fixed white rather than taken from the surrounding content color.
 */
internal val refreshIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Refresh, contentDescription = "Обновить", tint = Color.White)
}

/**
 * The RowScope receiver matches a Material3 button's content slot.
 */
internal val repeatButtonLabel: @Composable RowScope.() -> Unit = { Text("Повторить") }
