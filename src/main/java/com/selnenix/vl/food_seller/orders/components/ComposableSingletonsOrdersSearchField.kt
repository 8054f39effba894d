/*
 * Holds three fixed composable lambdas for the orders search field: hint text, a search icon and a
 * clear icon. As object properties, each is built once and reused.
 */
package com.selnenix.vl.food_seller.orders.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.selnenix.vl.R

/** Shared composable slot contents of the orders search field. */
internal object ComposableSingletonsOrdersSearchField {

    /**
     * Reads the hint through stringResource at composition, so it follows the current locale.
     */
    val searchHint: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.food_seller_orders_search_hint)
        )
    }

    /**
     * A null contentDescription marks the icon as decorative for accessibility.
     */
    val searchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = null,
            tint = OrdersColors.textHint,
        )
    }

    /**
     * Shrunk to 20 dp, below the default 24 dp.
     */
    val clearIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = OrdersColors.textHint,
        )
    }

}
