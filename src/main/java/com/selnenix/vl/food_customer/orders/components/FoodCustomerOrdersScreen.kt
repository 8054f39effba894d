/*
 * Shows the guest's order list by collecting the view model's uiState flow and picking one of
 * three bodies under a shared top bar. Loading and Error use shared placeholders, and Content goes
 * either to EmptyOrders or, when orders exist, to OrdersListContent. OrdersListContent lays out a
 * count header, then one card and divider per order. The refresh button and the error retry both
 * call vm.refresh, and tapping a card passes that order's id to onOpenOrder. vm.fallbackTimezone
 * is read on recomposition and handed unchanged to every card.
 */
package com.selnenix.vl.food_customer.orders.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.selnenix.vl.FoodCustomerOrderSummaryDto
import com.selnenix.vl.R
import com.selnenix.vl.food_customer.orders.FoodCustomerOrdersUiState
import com.selnenix.vl.food_customer.orders.FoodCustomerOrdersViewModel
import com.selnenix.vl.food_customer.shared.FoodCustomerTheme
import com.selnenix.vl.food_customer.shared.FoodDivider
import com.selnenix.vl.food_customer.shared.FoodEmptyState
import com.selnenix.vl.food_customer.shared.FoodErrorState
import com.selnenix.vl.food_customer.shared.FoodLoadingBox
import com.selnenix.vl.food_customer.shared.FoodTopBar

/**
 * Экран списка заказов гостя.
 *
 * Методы:
 * - [FoodCustomerOrdersScreen]
 * - [EmptyOrders]
 * - [OrdersListContent]
 *
 */

@Composable
fun FoodCustomerOrdersScreen(
    vm: FoodCustomerOrdersViewModel,
    onBack: () -> Unit,
    onOpenOrder: (Int) -> Unit,
) {
    // collectAsState recomposes the whole screen on each new state, so every branch below reflects
    // the latest emission.
    val uiState by vm.uiState.collectAsState()
    // Only Content carries the flag, so Loading and Error always yield false and the progress bar
    // never stacks on top of the full loading box.
    val isRefreshing = (uiState as? FoodCustomerOrdersUiState.Content)?.isRefreshing ?: false

    FoodCustomerTheme {
        Column(
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background),
        ) {
            FoodTopBar(
                title = stringResource(R.string.food_customer_my_orders),
                onBack = onBack,
                actions = {
                    IconButton(onClick = vm::refresh) {
                        // The refresh icon is offered in every state, including while a load is
                        // already running, and it has no content description for accessibility.
                        Icon(Icons.Outlined.Refresh, contentDescription = null)
                    }
                },
            )

            // The thin bar is placed between the top bar and the body, so existing orders stay
            // visible and usable during a refresh.
            if (isRefreshing) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }

            // uiState is bound to a local val because a delegated property cannot be smart-cast,
            // and the branches need state.message and state.orders.
            when (val state = uiState) {
                is FoodCustomerOrdersUiState.Loading -> FoodLoadingBox()

                is FoodCustomerOrdersUiState.Error -> FoodErrorState(
                    message = state.message,
                    onRetry = vm::refresh,
                )

                is FoodCustomerOrdersUiState.Content -> {
                    // An empty list shows the empty placeholder instead of a list whose header
                    // would report zero orders.
                    if (state.orders.isEmpty()) {
                        EmptyOrders()
                    } else {
                        OrdersListContent(
                            orders = state.orders,
                            fallbackTimezone = vm.fallbackTimezone,
                            onOpenOrder = onOpenOrder,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun EmptyOrders() {
    FoodEmptyState(
        text = stringResource(R.string.food_customer_orders_empty),
        icon = Icons.AutoMirrored.Outlined.ReceiptLong,
        modifier = Modifier.fillMaxSize(),
        "\u0417\u0434\u0435\u0441\u044c \u043f\u043e\u044f\u0432\u044f\u0442\u0441\u044f \u0432\u0430\u0448\u0438 \u0437\u0430\u043a\u0430\u0437\u044b \u043f\u043e\u0441\u043b\u0435 \u043e\u0444\u043e\u0440\u043c\u043b\u0435\u043d\u0438\u044f.",
    )
}

@Composable
fun OrdersListContent(
    orders: List<FoodCustomerOrderSummaryDto>,
    fallbackTimezone: String?,
    onOpenOrder: (Int) -> Unit,
) {
    // The horizontal padding of 16 dp applies to the header, the cards and the dividers alike,
    // since all of them are items of this column.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = 16.dp,
            top = 4.dp,
            end = 16.dp,
            bottom = 16.dp,
        ),
    ) {
        item {
            // The count is formatted into the string resource, so three orders pass 3 as its
            // argument.
            Text(
                text = stringResource(R.string.food_customer_orders_summary, orders.size),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(top = 6.dp, bottom = 2.dp),
            )
        }
        // Keying by id keeps each row's state and scroll position attached to the same order when
        // a refresh reorders the list. Ids must be unique, because duplicate keys make LazyColumn
        // throw.
        items(
            orders,
            key = { it.id },
        ) { order ->
            OrderSummaryCard(
                order = order,
                fallbackTimezone = fallbackTimezone,
                onOpen = { onOpenOrder(order.id) },
            )
            // A divider follows every card, including the last one.
            FoodDivider()
        }
        item { Spacer(Modifier.size(0.dp)) }
    }
}
