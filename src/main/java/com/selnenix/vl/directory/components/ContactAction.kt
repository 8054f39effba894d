package com.selnenix.vl.directory.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Contact action: an [icon] with a [label] and the [action] run when it is chosen.
 */
private data class ContactAction(
    val icon: ImageVector,
    val label: String,
    val action: () -> Unit,
)
