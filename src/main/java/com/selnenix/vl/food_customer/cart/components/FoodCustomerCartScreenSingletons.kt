/*
 * Keeps the cart screen's clear-cart icon, code-entry placeholder and delete label as composable
 * lambdas created once and shared across recompositions.
 */
package com.selnenix.vl.food_customer.cart.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object FoodCustomerCartScreenSingletons {
    val ClearCartIconLambda: @Composable () -> Unit = { Icon(Icons.Outlined.DeleteSweep, "Очистить корзину") }
    val EnterCodeTextLambda: @Composable () -> Unit = { Text("Введите код") }
    /**
     * The RowScope receiver lets this lambda fill a Row-based content slot, such as a button's.
     */
    val DeleteTextLambda: @Composable RowScope.() -> Unit = { Text("Удалить") }
}
