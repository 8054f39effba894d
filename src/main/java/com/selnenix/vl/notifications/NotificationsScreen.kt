/*
 * Shows the user's notifications: it collects the view model's UI state, then shows a spinner, an
 * error, an empty message or a list grouped by calendar day. The list has sticky date headers and
 * delivery links. A layout observer asks the view model for more items as the user nears the end
 * of the list, and it shows a footer spinner while that page loads. The top bar refreshes the list
 * by calling loadInitial and offers mark-all-read only while unread items exist.
 */
package com.selnenix.vl.notifications

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selnenix.vl.R
import com.selnenix.vl.ui.KupolTopBar

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun NotificationsScreen(vm: NotificationsViewModel, onBack: () -> Unit, onOpenDelivery: (String) -> Unit = {}) {
    val state by vm.uiState.collectAsState()
    val listState = rememberLazyListState()

    // Keyed on listState, so one collector starts and keeps running across recompositions. For
    // example, with 30 items the call fires once the last visible index reaches 26, and it can
    // fire again on later layout changes.
    androidx.compose.runtime.LaunchedEffect(listState) {
        // Request the next page once the last visible item is within 4 items of the end.
        snapshotFlow { listState.layoutInfo }.collect { info ->
            val lastVisible = info.visibleItemsInfo.lastOrNull()?.index ?: return@collect
            if (info.totalItemsCount > 0 && lastVisible >= info.totalItemsCount - 4) vm.loadMore()
        }
    }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        NotificationsHeader(onBack, state.unreadCount, vm::loadInitial, vm::markAllReadNow)
        NotificationsFilterBar(state.unreadOnly, state.unreadCount, { vm.switchFilter(false) }, { vm.switchFilter(true) })
        Box(Modifier.weight(1f)) {
            when {
                // Order matters here: loading hides everything else. The error view only replaces
                // an empty list, so a failure while items are showing keeps the list on screen.
                state.isLoading -> CircularProgressIndicator(Modifier.size(44.dp).align(Alignment.Center), color = MaterialTheme.colorScheme.primary)
                state.error != null && state.items.isEmpty() -> NotificationsErrorState(onRetry = vm::loadInitial, modifier = Modifier.align(Alignment.Center).padding(32.dp))
                state.items.isEmpty() -> NotificationsEmptyState(state.unreadOnly, Modifier.align(Alignment.Center).padding(32.dp))
                else -> {
                    val items = state.items
                    // "Today" is taken again only when the item list changes, so labels stay as
                    // they are if midnight passes without a reload.
                    val today = androidx.compose.runtime.remember(items) { java.time.LocalDate.now() }
                    val todayLabel = stringResource(R.string.notifications_group_today)
                    val yestLabel = stringResource(R.string.notifications_group_yesterday)
                    val grouped = androidx.compose.runtime.remember(items) {
                        // Notifications whose timestamp gives no local date share a LocalDate.MIN
                        // bucket. groupBy keeps the order in which each key first appears, so
                        // groups follow the order the view model delivers items in.
                        items.groupBy { notificationLocalDate(it.createdAt) ?: java.time.LocalDate.MIN }
                            .toList()
                    }
                    LazyColumn(
                        Modifier.fillMaxSize().navigationBarsPadding(),
                        state = listState,
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 4.dp)
                    ) {
                        grouped.forEach { (date, groupItems) ->
                            stickyHeader(key = "header_$date") {
                                // The bucket for unparseable dates gets a blank header.
                                val label = if (date == java.time.LocalDate.MIN) "" else notificationGroupLabel(date, today, todayLabel, yestLabel)
                                NotificationsDateHeader(label)
                            }
                            items(
                                items = groupItems,
                                key = { notification -> notification.id }
                            ) { item ->
                                val code = com.selnenix.vl.customerDeliveryCodeFromLink(item.link)
                                // A click handler is built only when a delivery code can be taken
                                // from the link. Otherwise null is passed.
                                NotificationCard(
                                    notification = item,
                                    modifier = Modifier.padding(vertical = 4.dp),
                                    onDeliveryClick = code?.let { c -> { onOpenDelivery(c) } }
                                )
                            }
                        }
                        // The footer spinner comes after every group, so it shows below the last
                        // card.
                        if (state.isLoadingMore) item { NotificationsLoadingMore() }
                    }
                }
            }
        }
    }
}

@Composable
private fun NotificationsHeader(onBack: () -> Unit, unreadCount: Int, onRefresh: () -> Unit, onMarkAllRead: () -> Unit) {
    // Mark-all-read shows only while unreadCount is above zero. Refresh is always present.
    KupolTopBar(
        stringResource(R.string.notifications_title),
        onBack = onBack,
        actions = {
            if (unreadCount > 0) IconButton(onClick = onMarkAllRead) { Icon(Icons.Default.DoneAll, contentDescription = stringResource(R.string.notifications_mark_all_read)) }
            IconButton(onClick = onRefresh) { Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.common_refresh)) }
        },
    )
}
