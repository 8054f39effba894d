package com.selnenix.vl.courier.dispatch.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.selnenix.vl.courier.components.CourierColors

/**
 * The description is what screen readers announce. The tint replaces the default content color
 * with the info color.
 */
internal val callIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Call,
        contentDescription = "Позвонить",
        tint = CourierColors.info
    )
}
