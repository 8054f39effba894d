/*
 * Groups the text, colour and icon used to show one status.
 */
package com.selnenix.vl.profile.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class StatusDescriptor(
    val text: String,
    val color: Color,
    val icon: ImageVector
)
