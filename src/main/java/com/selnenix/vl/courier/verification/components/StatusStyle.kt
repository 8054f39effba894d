/*
 * Bundles an icon, its tint, card background and border colours, and a hintRes integer.
 */
package com.selnenix.vl.courier.verification.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class StatusStyle(
    val icon: ImageVector,
    val iconTint: Color,
    val cardBg: Color,
    val borderColor: Color,
    val hintRes: Int,
)
