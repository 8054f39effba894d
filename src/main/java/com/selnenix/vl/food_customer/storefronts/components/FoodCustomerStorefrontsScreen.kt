/*
 * Renders the storefront list from the view model's UI state flow, inside the food customer theme.
 * The top bar's refresh icon and the error state's retry both call viewModel.refresh. In the
 * content state the screen shows a progress bar while refreshing, an orders button for signed-in
 * users and a placeholder when the list is empty. It then shows one card per storefront, and
 * tapping a card passes its id and title to onOpenCatalog.
 */
package com.selnenix.vl.food_customer.storefronts.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selnenix.vl.R
import com.selnenix.vl.food_customer.shared.FoodCustomerTheme
import com.selnenix.vl.food_customer.shared.FoodEmptyState
import com.selnenix.vl.food_customer.shared.FoodErrorState
import com.selnenix.vl.food_customer.shared.FoodLoadingBox
import com.selnenix.vl.food_customer.shared.FoodTopBar
import com.selnenix.vl.food_customer.storefronts.FoodCustomerStorefrontsUiState
import com.selnenix.vl.food_customer.storefronts.FoodCustomerStorefrontsViewModel

/**
 * Content slot for the orders button. The text colour is fixed to white instead of coming from the
 * theme.
 */
private val myOrdersLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Мои заказы",
        color = Color.White,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Список заведений: карточка открывает меню заведения, «Мои заказы» — заказы покупателя
 * (кнопка видна только вошедшему пользователю).
 */
@Composable
fun FoodCustomerStorefrontsScreen(
    viewModel: FoodCustomerStorefrontsViewModel,
    onBack: () -> Unit,
    onOpenCatalog: (Int, String) -> Unit,
    onOpenOrders: () -> Unit,
) {
    // collectAsState recomposes the screen each time the view model emits a new state.
    val uiState by viewModel.uiState.collectAsState()
    FoodCustomerTheme {
        Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
            FoodTopBar(
                title = "Заведения",
                onBack = onBack,
                actions = {
                    IconButton(onClick = viewModel::refresh) { Icon(Icons.Outlined.Refresh, contentDescription = null) }
                },
            )
            // Binding uiState to a local val allows smart casts to reach message, isRefreshing and
            // storefronts, which a delegated property cannot be smart cast for.
            when (val state = uiState) {
                FoodCustomerStorefrontsUiState.Loading -> FoodLoadingBox()
                is FoodCustomerStorefrontsUiState.Error -> FoodErrorState(state.message, onRetry = viewModel::refresh)
                is FoodCustomerStorefrontsUiState.Content -> {
                    // The thin bar appears above the list during a refresh, and the existing
                    // content stays visible under it.
                    if (state.isRefreshing) LinearProgressIndicator(Modifier.fillMaxWidth())
                    // weight(1f) gives the list the height left over after the top bar and the
                    // optional progress bar. It needs ColumnScope, so the list must stay a direct
                    // child of the Column.
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // A userId of 0 or below hides the orders button. For example, userId 0
                        // shows no button, while 15 shows it as the first list item.
                        if (viewModel.userId > 0) {
                            item { Button(onClick = onOpenOrders, content = myOrdersLabel) }
                        }
                        // The placeholder is added as a list item, so the orders button still
                        // appears above it. The items call below then adds nothing for the empty
                        // list.
                        if (state.storefronts.isEmpty()) {
                            item {
                                FoodEmptyState(
                                    text = stringResource(R.string.food_customer_storefronts_empty),
                                    icon = Icons.Outlined.Storefront,
                                    modifier = Modifier.fillMaxWidth(),
                                )
                            }
                        }
                        // Keying by id keeps each item's state tied to its storefront when the
                        // list changes order. Duplicate ids make LazyColumn throw.
                        items(state.storefronts, key = { it.id }) { storefront ->
                            StorefrontCard(storefront, onClick = { onOpenCatalog(storefront.id, storefront.title) })
                        }
                    }
                }
            }
        }
    }
}
