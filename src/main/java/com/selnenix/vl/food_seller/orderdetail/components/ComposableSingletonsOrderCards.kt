/*
 * Holds reusable composable lambdas for order cards, each created once as an object field. Button
 * contents are RowScope extensions for a button's content slot; the comment label and placeholder
 * take no receiver, fitting text-field slots.
 */
package com.selnenix.vl.food_seller.orderdetail.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import com.selnenix.vl.R

internal object ComposableSingletonsOrderCards {
    val editItemsButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.food_seller_order_edit_items),
            fontSize = 13.sp
        )
    }

    val sellerCommentLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.food_seller_order_seller_comment))
    }

    val sellerCommentPlaceholder: @Composable () -> Unit = {
        Text(stringResource(R.string.food_seller_order_seller_comment_hint))
    }

    val historyButtonContent: @Composable RowScope.() -> Unit = {
        Text("История")
    }

    /**
     * softWrap false and maxLines 1 keep the reset label on one line; text wider than the button
     * is cut off, not wrapped.
     */
    val resetButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.food_seller_order_reset),
            fontSize = 14.sp,
            softWrap = false,
            maxLines = 1
        )
    }
}
