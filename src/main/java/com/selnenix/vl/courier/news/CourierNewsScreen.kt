/*
 * Shows the courier news feed from the view model's uiState flow: a spinner while loading, the
 * error text with a retry button that calls reload, or the list. The top bar subtitle shows the
 * unread count only when the state is Content and that count is above zero, so loading, error and
 * zero unread all leave it empty. NewsList draws one card per item, keyed by id. A tap passes the
 * item's id to onOpenNews; the screen does nothing else with the tap.
 */
package com.selnenix.vl.courier.news

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selnenix.vl.CourierFormatters
import com.selnenix.vl.courier.components.CourierCabinetTheme
import com.selnenix.vl.courier.components.CourierColors
import com.selnenix.vl.courier.components.CourierSectionCard
import com.selnenix.vl.ui.KupolTopBar

/** Courier news list; unread items carry a badge, a tap opens the article. */
@Composable
fun CourierNewsScreen(viewModel: CourierNewsViewModel, onBack: () -> Unit, onOpenNews: (Int) -> Unit) {
    // collectAsState subscribes to the flow, so each new state emitted by the view model
    // recomposes the whole screen.
    val state by viewModel.uiState.collectAsState()
    CourierCabinetTheme {
        Scaffold(topBar = {
            KupolTopBar("Новости", subtitle = (state as? CourierNewsUiState.Content)?.unread?.takeIf { it > 0 }?.let { "Непрочитанных: $it" }, onBack = onBack)
        }) { padding ->
            Box(Modifier.fillMaxSize().padding(padding)) {
                // Loading is matched by equality rather than with is, while Error and Content are
                // matched by type and give s their fields.
                when (val s = state) {
                    CourierNewsUiState.Loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                    is CourierNewsUiState.Error -> Column(
                        Modifier.align(Alignment.Center).padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(s.message, color = CourierColors.textSecondary)
                        // The retry button calls reload on the same view model. Its label is a
                        // shared lambda, so it is not rebuilt on each recomposition.
                        Button(onClick = viewModel::reload, content = ComposableSingletonsCourierNewsScreenKt.retryButtonContent)
                    }
                    is CourierNewsUiState.Content -> NewsList(s, viewModel, onOpenNews)
                }
            }
        }
    }
}

/**
 * Stacks the refresh bar, the empty-list text and the list in one Box, so they overlap instead of
 * being laid out one after another.
 */
@Composable
private fun NewsList(state: CourierNewsUiState.Content, viewModel: CourierNewsViewModel, onOpenNews: (Int) -> Unit) {
    Box(Modifier.fillMaxSize()) {
        // During a refresh the bar sits over the top of the list, and the items already loaded
        // stay visible under it.
        if (state.isRefreshing) LinearProgressIndicator(Modifier.fillMaxWidth())
        // With no items the centred text is drawn, and the LazyColumn is still composed but holds
        // nothing.
        if (state.items.isEmpty()) Text("Новостей пока нет", Modifier.align(Alignment.Center), color = CourierColors.textSecondary)
        LazyColumn(contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Keying by id keeps each card's state attached to its news item when the list changes
            // order. Two items with the same id would make LazyColumn throw.
            items(state.items, key = { it.id }) { item ->
                CourierSectionCard(Modifier.clickable { onOpenNews(item.id) }) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        Text(item.title, Modifier.weight(1f), fontWeight = FontWeight.Bold, color = CourierColors.textPrimary)
                        // The badge appears only for unread items, so read items show the title
                        // alone, at full row width.
                        if (!item.isRead) {
                            Box(Modifier.background(CourierColors.infoContainer, RoundedCornerShape(50))) {
                                ComposableSingletonsCourierNewsScreenKt.unreadBadgeText()
                            }
                        }
                    }
                    // The preview is cut to three lines however long the text is.
                    Text(item.preview, color = CourierColors.textSecondary, maxLines = 3)
                    // When publishedAt is null the card shows createdAt instead, so every card has
                    // a date.
                    Text(CourierFormatters.dateTime(item.publishedAt ?: item.createdAt), color = CourierColors.textHint)
                }
            }
        }
    }
}
