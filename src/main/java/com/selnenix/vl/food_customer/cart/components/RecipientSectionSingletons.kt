/*
 * Supplies the recipient section's action label as a single composable lambda that is created
 * once.
 */
package com.selnenix.vl.food_customer.cart.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selnenix.vl.R
import com.selnenix.vl.food_customer.shared.FoodColors

internal object RecipientSectionSingletons {
    /**
     * The text comes from a string resource and is drawn in the brand color with the labelMedium
     * style, set in SemiBold so it reads as an action.
     */
    val RecipientActionLambda: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.food_customer_recipient_profile_action), color = FoodColors.brand, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold) }
}
