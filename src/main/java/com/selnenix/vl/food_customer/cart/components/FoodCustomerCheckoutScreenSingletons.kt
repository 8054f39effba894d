/*
 * Holds reusable checkout screen pieces as lambdas created once: a list footer, two retry labels
 * and an example hint text.
 */
package com.selnenix.vl.food_customer.cart.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.selnenix.vl.food_customer.shared.FoodDivider

internal object FoodCustomerCheckoutScreenSingletons {
    /**
     * Used as a lazy list item, it draws a divider and then an empty spacer whose height comes
     * only from the navigation bar inset, so the last row is not hidden behind the bar.
     */
    val NavigationSpacerLambda: @Composable LazyItemScope.() -> Unit = {
        FoodDivider()
        Spacer(Modifier.navigationBarsPadding())
    }
    val RepeatTextLambda: @Composable RowScope.() -> Unit = { Text("Повторить расчёт") }
    /**
     * Renders the same label as RepeatTextLambda, but as a separate instance.
     */
    val RepeatTextButtonLambda: @Composable RowScope.() -> Unit = { Text("Повторить расчёт") }
    val ExampleTextLambda: @Composable () -> Unit = { Text("Например: без лука, звонок за 5 минут") }
}
