/*
 * Pairs an ImageVector icon with its tint Color as one value.
 */
package com.selnenix.vl.notifications

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class NotificationVisual(
    val icon: ImageVector,
    val tint: Color
)
