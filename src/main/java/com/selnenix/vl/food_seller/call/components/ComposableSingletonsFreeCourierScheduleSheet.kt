/*
 * Supplies the Cancel and Done button labels for the schedule sheet as RowScope lambdas held once
 * in an object, so they drop into button content slots without reallocation.
 */
package com.selnenix.vl.food_seller.call.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Static composable content used by FreeCourierScheduleSheet.
 */
internal object ComposableSingletonsFreeCourierScheduleSheet {

    val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Отмена",
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * The text color comes from the current theme's onPrimary and is read each time the lambda
     * composes.
     */
    val doneButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Готово",
            color = MaterialTheme.colorScheme.onPrimary,
            fontWeight = FontWeight.Bold,
        )
    }
}
