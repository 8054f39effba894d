/*
 * Holds one navigation entry's icon, label, badge and click handler, with badge defaulting to
 * zero.
 */
package com.selnenix.vl.courier.components

import androidx.compose.ui.graphics.vector.ImageVector

data class CourierNavItem(
    val icon: ImageVector,
    val label: String,
    val badge: Int = 0,
    val onClick: () -> Unit
)
