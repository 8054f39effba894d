package com.selnenix.vl.food_seller.orders

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selnenix.vl.R

/**
 * Shared composable content slots of the seller orders screen.
 */
internal object ComposableSingletonsFoodSellerOrdersScreenKt {
    /** Icon of the "create order" button. */
    val createOrderIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = stringResource(R.string.food_seller_create_order),
        )
    }

    /** Icon of the "refresh orders" button. */
    val refreshIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = stringResource(R.string.food_seller_orders_refresh),
        )
    }

    /** Label of the retry button. */
    val retryButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Повторить", color = MaterialTheme.colorScheme.onPrimary)
    }
}
