/*
 * Keeps the minus and plus icons for a cart line's quantity controls as composable lambdas built
 * once, so every caller reuses the same instances.
 */
package com.selnenix.vl.food_customer.cart.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object CartLineRowSingletons {
    /**
     * The string is the icon's accessibility content description, and both icons are sized 17 dp.
     */
    val RemoveIconLambda: @Composable () -> Unit = { Icon(Icons.Rounded.Remove, "Уменьшить", Modifier.size(17.dp)) }
    val AddIconLambda: @Composable () -> Unit = { Icon(Icons.Rounded.Add, "Увеличить", Modifier.size(17.dp)) }
}
