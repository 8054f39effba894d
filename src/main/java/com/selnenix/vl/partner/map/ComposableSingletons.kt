package com.selnenix.vl.partner.map

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Content of the map screen's refresh button.
internal val refreshIconContent: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Refresh,
        contentDescription = "Обновить",
    )
}
