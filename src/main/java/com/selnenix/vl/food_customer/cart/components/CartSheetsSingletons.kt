/*
 * Provides the save button label for cart sheets as one RowScope lambda, created once, which shows
 * a string resource in SemiBold.
 */
package com.selnenix.vl.food_customer.cart.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.selnenix.vl.R

internal object CartSheetsSingletons {
    val SaveButtonTextLambda: @Composable RowScope.() -> Unit = {
        Text(
            stringRes(R.string.profile_save),
            fontWeight = FontWeight.SemiBold,
        )
    }
}
