/*
 * Holds Compose button-label lambdas that capture nothing, so every caller reuses the same
 * instance on each recomposition.
 */
package com.selnenix.vl.food_seller.incoming

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import com.selnenix.vl.R

/**
 * Экранные лямбды без захвата.
 */
public object FoodIncomingOrderScreenSingletons {
    internal val repeatButtonLambda: @Composable RowScope.() -> Unit = { Text("Повторить") }
    internal val otherTimeLambda: @Composable RowScope.() -> Unit = { Text("Другое время") }
    /**
     * Only this label is read from string resources during composition; the others are fixed
     * literals.
     */
    internal val rejectLambda: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.food_seller_reject_action)) }
    /**
     * A smaller font and a one-line limit keep this longer label on a single line within the row.
     */
    internal val remindLambda: @Composable RowScope.() -> Unit = {
        Text("Напомнить через 10 мин", fontSize = 12.sp, maxLines = 1)
    }
}
