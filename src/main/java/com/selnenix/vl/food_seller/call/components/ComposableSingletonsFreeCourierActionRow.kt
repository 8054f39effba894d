/*
 * Keeps the Cancel label as one lambda held in an object, so every read returns the same instance
 * across recompositions.
 */
package com.selnenix.vl.food_seller.call.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Static composable content used by FreeCourierActionRow.
 */
internal object ComposableSingletonsFreeCourierActionRow {

    /**
     * The RowScope receiver lets this be passed straight in as a Button content slot.
     */
    val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Отмена",
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
