/*
 * Bundles one navigation entry's icon, title and subtitle with the callback to run on click.
 */
package com.selnenix.vl.partner.components

import androidx.compose.ui.graphics.vector.ImageVector

data class PartnerNavItem(
    val icon: ImageVector,
    val title: String,
    val subtitle: String,
    val onClick: () -> Unit
)
