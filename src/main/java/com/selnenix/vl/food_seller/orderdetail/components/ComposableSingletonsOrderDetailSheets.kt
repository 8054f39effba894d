/*
 * Holds one shared content lambda per action button of the order-detail sheets; each is a RowScope
 * extension so it can be passed straight to a button's content slot, and all but the clear button
 * set SemiBold weight.
 */
package com.selnenix.vl.food_seller.orderdetail.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.res.stringResource

import com.selnenix.vl.R

internal object ComposableSingletonsOrderDetailSheetsKt {
    val clearButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.food_seller_order_clear))
    }

    /**
     * The text is a literal rather than a string resource, so it is not looked up per locale.
     */
    val saveButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "Сохранить",
            fontWeight = FontWeight.SemiBold
        )
    }

    val startDeliveryButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.food_seller_order_action_start_delivery),
            fontWeight = FontWeight.SemiBold
        )
    }

    val doneButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "Готово",
            fontWeight = FontWeight.SemiBold
        )
    }
}
