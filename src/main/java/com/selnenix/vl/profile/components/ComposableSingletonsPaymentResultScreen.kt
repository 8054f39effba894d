/*
 * Provides the fixed label for the payment result screen's return-to-history button, typed with a
 * RowScope receiver so it fits a Button content slot.
 */
package com.selnenix.vl.profile.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal val returnToHistoryButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(
            "Вернуться к истории",
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
}
