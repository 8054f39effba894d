/*
 * Private holder that pairs a label and icon with a click action.
 */
package com.selnenix.vl.profile.components

import androidx.compose.ui.graphics.vector.ImageVector

internal class ModerationEntry(
    val label: String,
    val icon: ImageVector,
    val onClick: () -> Unit,
)
