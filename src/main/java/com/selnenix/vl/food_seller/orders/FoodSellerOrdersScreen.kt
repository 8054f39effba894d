/*
 * Renders a seller's order list from the view model's UI state, switching between a shimmer
 * placeholder, an error with retry, and the full content. FoodSellerOrdersScreen collects the
 * state and the message stream, then hands the Content state to ContentList. ContentList lays out
 * a top bar, a lazy list of stats and sectioned orders, and bottom controls with search and tabs.
 * User input goes back up through callbacks: tab, search, refresh and quick actions call the view
 * model, while navigation and calls go to the caller's lambdas.
 */
package com.selnenix.vl.food_seller.orders

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.AddTask
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenix.vl.R
import com.selnenix.vl.food_seller.orders.components.OrdersColors
import com.selnenix.vl.food_seller.orders.components.SectionHeader
import com.selnenix.vl.food_seller.orders.components.OrdersEmptyState
import com.selnenix.vl.food_seller.orders.components.OrdersStatsCard
import com.selnenix.vl.food_seller.orders.components.OrdersSearchField
import com.selnenix.vl.food_seller.orders.components.OrdersShimmer
import com.selnenix.vl.food_seller.orders.components.OrdersTheme
import com.selnenix.vl.ui.KupolTopBar

@Composable
fun FoodSellerOrdersScreen(
    vm: FoodSellerOrdersViewModel,
    onBack: () -> Unit,
    onCreateOrder: () -> Unit,
    onOpenOrder: (Int) -> Unit,
    onCall: (String) -> Unit
) {
    // Every new state emitted by the view model recomposes the screen, so the whole layout below
    // is a pure function of this value.
    val uiState by vm.uiState.collectAsState()
    // The snackbar host is remembered so the same instance survives recompositions and the message
    // collector below keeps showing into it.
    val snackbarHostState = remember { SnackbarHostState() }

    // The Unit key starts this collector once when the screen enters composition and cancels it
    // when it leaves. showSnackbar suspends until the current snackbar is gone, so messages are
    // shown one after another rather than replacing each other.
    LaunchedEffect(Unit) {
        vm.messages.collect { message ->
            snackbarHostState.showSnackbar(message)
        }
    }

    // Zero content insets mean the padding given to the Box below adds no system-bar space, only
    // what the Scaffold's own slots take.
    OrdersTheme {
        Scaffold(
            snackbarHost = { SnackbarHost(snackbarHostState) },
            containerColor = OrdersColors.screenBackground,
            contentWindowInsets = WindowInsets(0, 0, 0, 0)
        ) { padding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.TopStart
            ) {
                // The delegated uiState cannot be smart-cast, so it is bound to a local val first;
                // that lets each branch read state.message or pass state as Content.
                when (val state = uiState) {
                     is FoodSellerOrdersUiState.Loading -> {
                         // Loading and Error use the plain top bar without create or refresh
                         // actions, so those actions exist only once content has arrived.
                         Column {
                             OrdersTopBar(onBack)
                             OrdersShimmer()
                         }
                     }
                     is FoodSellerOrdersUiState.Error -> {
                         Column {
                             OrdersTopBar(onBack)
                             // Retry reuses the same refresh call as the top bar's refresh button.
                             ErrorState(state.message, { vm.refresh() })
                         }
                     }
                    is FoodSellerOrdersUiState.Content -> {
                        // Quick actions pass the order id and an action string straight to the
                        // view model, and this screen does not interpret them.
                        ContentList(
                            content = state,
                            onBack = onBack,
                            onRefresh = { vm.refresh() },
                            onCreateOrder = onCreateOrder,
                            onTabSelected = { vm.selectTab(it) },
                            onQueryChanged = { vm.onSearchChange(it) },
                            onOpenOrder = onOpenOrder,
                            onCall = onCall,
                            onOrderAction = { id, action -> vm.applyQuickAction(id, action) }
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun ContentList(
    content: FoodSellerOrdersUiState.Content,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onCreateOrder: () -> Unit,
    onTabSelected: (OrderTab) -> Unit,
    onQueryChanged: (String) -> Unit,
    onOpenOrder: (Int) -> Unit,
    onCall: (String) -> Unit,
    onOrderAction: (Int, String) -> Unit
) {
    // The LazyColumn takes weight 1f, so it fills whatever height the top bar and bottom controls
    // leave, which keeps search and tabs pinned to the bottom.
    Column(Modifier.fillMaxSize()) {
        // A null or blank storefront title becomes a null subtitle, so a title of "   " shows no
        // subtitle line at all.
        KupolTopBar(
            title = stringResource(R.string.food_seller_orders_title),
            subtitle = content.storefrontTitle.takeIf { !it.isNullOrBlank() },
            onBack = onBack,
            actions = {
                 IconButton(onClick = onCreateOrder) { Icon(Icons.Filled.AddTask, "Create") }
                 IconButton(onClick = onRefresh) { Icon(Icons.Filled.Refresh, "Refresh") }
            }
        )

        // Main Content
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(bottom = 12.dp)
        ) {
            // The stats card is always the first list item, shown above the empty state as well as
            // above the sections.
            item(key = "stats") {
                OrdersStatsCard(
                    stats = content.stats,
                    onCreateOrder = onCreateOrder,
                    modifier = Modifier.padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 4.dp)
                )
            }

            // isEmpty is read from the state as given, and this code does not check it against the
            // size of sections.
            if (content.isEmpty) {
                item(key = "empty") {
                    // A missing title or hint is passed as empty text instead of dropping the
                    // empty state.
                    OrdersEmptyState(content.emptyTitle ?: "", content.emptyHint ?: "")
                }
            } else {
                 // Section header keys are built from the title and order rows are keyed by order
                 // id, all in one lazy list, so section titles and order ids must each be unique
                 // across the whole list or Compose rejects the duplicate key.
                 content.sections.forEach { sectionUi ->
                    item(key = "section-${sectionUi.title}") {
                         // The header count is the number of orders in that section, so a section
                         // of three orders shows 3.
                         SectionHeader(sectionUi.title, sectionUi.orders.size, Modifier.padding(horizontal = 16.dp))
                    }
                    // Tapping call does nothing when the order has no phone.
                    items(sectionUi.orders.size, key = { sectionUi.orders[it].id }) { index ->
                        ContentListItemContent(sectionUi.orders, content, onOpenOrder, onCall, onOrderAction).invoke(this, index)
                    }
                }
            }
        }
        
        // Bottom Controls: Search + Tabs
        OrdersBottomControls(
            query = content.query,
            isRefreshing = content.isRefreshing,
            onQueryChanged = onQueryChanged,
            tabs = content.tabs,
            selectedTab = content.selectedTab,
            onTabSelected = onTabSelected
        )
    }
}

@Composable
private fun OrdersBottomControls(
    query: String,
    isRefreshing: Boolean,
    onQueryChanged: (String) -> Unit,
    tabs: List<OrderTabUi>,
    selectedTab: OrderTab,
    onTabSelected: (OrderTab) -> Unit
) {
     Column(
        Modifier
            .fillMaxWidth()
            .background(OrdersColors.screenBackground)
    ) {
        // The progress bar appears only while content is being refreshed; the first load uses the
        // shimmer instead.
        if (isRefreshing) {
             LinearProgressIndicator(Modifier.fillMaxWidth(), color = OrdersColors.info)
        }
        OrdersSearchField(
            query = query,
            onQueryChange = onQueryChanged,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
        )
        
        // Tabs sit under the search field, so the search stays visible whichever tab is chosen.
        OrdersBottomBar(
            tabs = tabs,
            selectedTab = selectedTab,
            onTabSelected = onTabSelected
        )
    }
}

@Composable
private fun OrdersBottomBar(
    tabs: List<OrderTabUi>,
    selectedTab: OrderTab,
    onTabSelected: (OrderTab) -> Unit
) {
    NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
        // Tabs are drawn in the order of the list in the state, and exactly one is highlighted
        // only if its tab matches selectedTab.
        tabs.forEach { tabUi ->
            val selected = tabUi.tab == selectedTab
            NavigationBarItem(
                selected = selected,
                onClick = { onTabSelected(tabUi.tab) },
                icon = { Icon(tabIcon(tabUi.tab), contentDescription = null) },
                label = {
                     val text = if (tabUi.count > 0) "${tabUi.label} ${tabUi.count}" else tabUi.label
                     Text(text, fontSize = 11.sp, maxLines = 1)
                },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = OrdersColors.info,
                    selectedTextColor = OrdersColors.info,
                    indicatorColor = OrdersColors.info.copy(alpha = 0.14f)
                )
            )
        }
    }
}

/**
 * As a when expression with no else branch it must cover every OrderTab value, so a new tab will
 * not compile until it gets an icon here.
 */
private fun tabIcon(tab: OrderTab): androidx.compose.ui.graphics.vector.ImageVector = when (tab) {
    OrderTab.ACTIVE -> Icons.AutoMirrored.Filled.List
    OrderTab.READY -> Icons.Filled.CheckCircle
    OrderTab.COURIER -> Icons.Filled.LocalShipping
    OrderTab.ARCHIVE -> Icons.Filled.Archive
}

@Composable
private fun OrdersTopBar(onBack: () -> Unit) {
    // Only the title and back button are shown, since in the loading and error states there is no
    // storefront title to use as a subtitle.
    KupolTopBar(
        title = stringResource(R.string.food_seller_orders_title),
        onBack = onBack
    )
}

@Composable
private fun ErrorState(message: String, onRetry: () -> Unit) {
    // The error message and button are centred in all the space left under the top bar, inset by
    // 32dp.
    Box(
        Modifier
            .fillMaxSize()
            .padding(32.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(message, color = OrdersColors.textSecondary, fontSize = 15.sp)
            Spacer(Modifier.height(16.dp))
            Button(
                onClick = onRetry,
                colors = ButtonDefaults.buttonColors(containerColor = OrdersColors.info)
            ) {
                // The label is fixed to white to stay readable on the info-coloured button.
                Text(stringResource(R.string.common_retry), color = Color.White)
            }
        }
    }
}
