/*
 * Keeps the "Retry calculation" button label as one RowScope lambda, created once in the object
 * and reused for every composition.
 */
package com.selnenix.vl.food_seller.call.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Static composable content used by FreeCourierZoneCard.
 */
internal object ComposableSingletonsFreeCourierZoneCard {

    val retryCalculationButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Повторить расчёт")
    }
}
