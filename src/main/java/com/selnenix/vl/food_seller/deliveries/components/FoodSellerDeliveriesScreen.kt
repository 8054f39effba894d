/*
 * Shows the food seller's deliveries screen by collecting the view model's UI state and drawing a
 * top bar, filter chips, a refresh bar and a list, spinner, error text or empty message. Loading
 * and Error draw only the bar and a centred spinner or text. Content adds the filters and the
 * list. Taps on a filter chip go to the view model's setFilter. Taps on a card or its order action
 * go to the caller's callbacks with that card's DeliveryItemUi.
 */
package com.selnenix.vl.food_seller.deliveries.components

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.R
import com.selnenix.vl.food_seller.deliveries.DeliveryFilter
import com.selnenix.vl.food_seller.deliveries.DeliveryItemUi
import com.selnenix.vl.food_seller.deliveries.FoodSellerDeliveriesUiState
import com.selnenix.vl.food_seller.deliveries.FoodSellerDeliveriesViewModel
import com.selnenix.vl.food_seller.storefront.components.StorefrontColors
import com.selnenix.vl.food_seller.storefront.components.StorefrontTheme
import com.selnenix.vl.ui.KupolTopBar

@Composable
fun FoodSellerDeliveriesScreen(
    vm: FoodSellerDeliveriesViewModel,
    orgName: String,
    onBack: () -> Unit,
    onOpenDelivery: (DeliveryItemUi) -> Unit,
    onOpenOrder: (DeliveryItemUi) -> Unit,
) {
    // Collected state drives a recomposition each time the view model emits. Nothing on this
    // screen changes the state except setFilter.
    val state by vm.uiState.collectAsState()
    // Null unless the state is Content. The top bar and filter row use it to fall back when
    // nothing is loaded yet.
    val content = state as? FoodSellerDeliveriesUiState.Content

    StorefrontTheme {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(StorefrontColors.screenBackground),
        ) {
            // The subtitle uses the storefront title only when it is non-blank, otherwise orgName.
            // The count shows 0 until Content arrives, so the bar renders the same way during
            // Loading and Error.
            KupolTopBar(
                title = stringResource(R.string.food_seller_deliveries_title),
                subtitle = stringResource(
                    R.string.food_seller_deliveries_header_meta,
                    content?.storefrontTitle?.takeIf { it.isNotBlank() } ?: orgName,
                    content?.totalCount ?: 0,
                ),
                onBack = onBack,
            )
            // The filter row and refresh bar are not drawn during Loading or Error, so a filter
            // can only be chosen once there is data.
            if (content != null) {
                FilterRow(filter = content.filter, onFilter = vm::setFilter)
                // While refreshing, the current list stays on screen and only a thin progress bar
                // is added above it.
                if (content.isRefreshing) {
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth(),
                        color = StorefrontColors.info,
                    )
                }
            }
            when (val s = state) {
                is FoodSellerDeliveriesUiState.Loading -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator(color = StorefrontColors.info) }
                is FoodSellerDeliveriesUiState.Error -> CenterText(s.message)
                is FoodSellerDeliveriesUiState.Content -> {
                    // An empty list has two meanings, told apart by totalCount. For example,
                    // totalCount 5 with a DELIVERED filter that matches nothing gives the
                    // "filtered" message, while totalCount 0 gives the "no deliveries at all"
                    // message.
                    if (s.items.isEmpty()) {
                        EmptyState(noDeliveries = s.totalCount == 0)
                    } else {
                        LazyColumn(
                            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 24.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // Keying by raw.id keeps item identity stable when the list changes.
                            // LazyColumn rejects duplicate keys, so ids in items must be unique.
                            items(s.items, key = { it.raw.id }) { item ->
                                DeliveryCard(
                                    item = item,
                                    onClick = { onOpenDelivery(item) },
                                    onOpenOrder = { onOpenOrder(item) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun FilterRow(filter: DeliveryFilter, onFilter: (DeliveryFilter) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // This spacer plus the row's 8dp spacing puts the first chip 16dp from the edge, in line
        // with the list's 16dp side padding. The chips still scroll right up to the screen edge.
        Spacer(modifier = Modifier.width(8.dp))
        // Chips follow displayOrder, and the one equal to the current filter is highlighted.
        // Tapping any chip, even the selected one, calls onFilter.
        DeliveryFilter.displayOrder.forEach { f ->
            FilterChip(
                selected = f == filter,
                onClick = { onFilter(f) },
                label = { Text(filterLabel(f), fontSize = 13.sp) },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = StorefrontColors.info,
                    selectedLabelColor = Color.White,
                ),
            )
        }
        // Matches the leading spacer so the last chip also ends 16dp from the edge once scrolled
        // fully.
        Spacer(modifier = Modifier.width(8.dp))
    }
}

@Composable
private fun filterLabel(filter: DeliveryFilter): String = stringResource(
    when (filter) {
        DeliveryFilter.ALL -> R.string.food_seller_deliveries_filter_all
        DeliveryFilter.ACTIVE -> R.string.food_seller_deliveries_filter_active
        DeliveryFilter.DELIVERED -> R.string.food_seller_deliveries_filter_delivered
        DeliveryFilter.FREE_CALL -> R.string.food_seller_deliveries_filter_free_call
    },
)

@Composable
private fun EmptyState(noDeliveries: Boolean) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The title and hint pick their strings from the same noDeliveries flag, so they
            // always describe the same case.
            Text(
                text = stringResource(
                    if (noDeliveries) R.string.food_seller_deliveries_empty
                    else R.string.food_seller_deliveries_empty_filtered,
                ),
                color = StorefrontColors.textPrimary,
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp,
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = stringResource(
                    if (noDeliveries) R.string.food_seller_deliveries_empty_hint
                    else R.string.food_seller_deliveries_empty_filtered_hint,
                ),
                color = StorefrontColors.textSecondary,
                fontSize = 14.sp,
            )
        }
    }
}

@Composable
private fun CenterText(message: String) {
    // Used for the Error state's message. It fills the space below the top bar and centres the
    // text with 32dp padding so long messages wrap away from the edges.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(message, color = StorefrontColors.textSecondary, fontSize = 15.sp)
    }
}
