/*
 * Address-picker colors, each read through a composable getter so the value comes from the current
 * theme on every read. Most map to the same-named CourierColors entry, while the search field
 * colors come from the Material3 color scheme.
 */
package com.selnenix.vl.addresspicker.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.selnenix.vl.courier.components.CourierColors

internal object AddressPickerColors {
    val screenBackground: Color
        @Composable get() = CourierColors.screenBackground
    val cardBackground: Color
        @Composable get() = CourierColors.cardBackground
    val textPrimary: Color
        @Composable get() = CourierColors.textPrimary
    val textSecondary: Color
        @Composable get() = CourierColors.textSecondary
    val textHint: Color
        @Composable get() = CourierColors.textHint
    /**
     * Accent has no picker-specific color; it takes the courier info color.
     */
    val accent: Color
        @Composable get() = CourierColors.info
    val errorText: Color
        @Composable get() = CourierColors.errorText
    val searchField: Color
        @Composable get() = MaterialTheme.colorScheme.surface
    val searchFieldText: Color
        @Composable get() = MaterialTheme.colorScheme.onSurface
}
