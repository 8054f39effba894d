/*
 * Holds the fulfillment section's retry-calculation label as one Row-scoped lambda, created once
 * and shared.
 */
package com.selnenix.vl.food_customer.cart.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object FulfillmentSectionSingletons {
    val RepeatCalcLambda: @Composable RowScope.() -> Unit = { Text("Повторить расчёт") }
}
