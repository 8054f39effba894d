package com.selnenix.vl.courier.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Иконка и цвета оформления блока автооповещений.
 */
private data class AutoSmsStyle(
    val icon: ImageVector,
    val tint: Color,
    val background: Color,
    val text: Color,
)
