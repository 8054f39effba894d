/*
 * Shows the seller news list from the view model's state: loading, error with refresh, an empty
 * message, or a lazy list of cards. The top bar subtitle reads the unread count from the same
 * state. Each card is built by a per-index content function made from the items and the open
 * callback, and SellerNewsCard draws one item.
 */
package com.selnenix.vl.food_seller.news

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
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selnenix.vl.FoodSellerNewsItemDto
import com.selnenix.vl.ui.KupolTopBar

/**
 * Seller news list: unread count in the bar, one card per item (unread ones carry a badge); a tap
 * opens the item by id.
 */
@Composable
fun SellerNewsScreen(viewModel: SellerNewsViewModel, onBack: () -> Unit, onOpenDetail: (Int) -> Unit) {
    // The top bar and the body both read this one value, so the subtitle and the list never
    // disagree.
    val state by viewModel.uiState.collectAsState()
    Scaffold(
        topBar = {
            KupolTopBar(
                title = "Новости",
                subtitle = (state as? SellerNewsUiState.Content)?.unread?.takeIf { it > 0 }?.let { "Непрочитанных: $it" },
                onBack = onBack,
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            when (val s = state) {
                SellerNewsUiState.Loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                is SellerNewsUiState.Error -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(s.message, color = MaterialTheme.colorScheme.error)
                    // The retry button calls refresh, the same entry point a pull to reload would
                    // use in the view model.
                    Button(onClick = viewModel::refresh, content = ComposableSingletonsSellerNewsScreenKt.retryButtonContent)
                }
                is SellerNewsUiState.Content -> if (s.items.isEmpty()) {
                    Text("Новостей пока нет", Modifier.align(Alignment.Center))
                } else {
                    // Built once per composition of this branch and then called for each index
                    // inside the list scope.
                    val content = SellerNewsItemContent(s.items, onOpenDetail)
                    LazyColumn(
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Keyed by news id so rows keep their identity when items change;
                        // duplicate ids would be rejected by LazyColumn.
                        items(s.items.size, key = { s.items[it].id }) { index -> content(this, index) }
                    }
                }
            }
        }
    }
}

/**
 * Draws one news card that is clickable as a whole. The title takes the spare width, so the unread
 * badge sits at the right edge and appears only when isRead is false. The preview is capped at
 * three lines, and the date follows the same published-or-created rule and 16-character trim as
 * the detail screen.
 */
@Composable
internal fun SellerNewsCard(item: FoodSellerNewsItemDto, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Card(modifier.clickable(onClick = onClick)) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(item.title, Modifier.weight(1f), fontWeight = FontWeight.Bold)
                if (!item.isRead) {
                    Surface(color = MaterialTheme.colorScheme.primaryContainer, shape = MaterialTheme.shapes.small, content = ComposableSingletonsSellerNewsScreenKt.unreadBadge)
                }
            }
            Text(item.preview, Modifier.padding(top = 4.dp), style = MaterialTheme.typography.bodyMedium, maxLines = 3)
            (item.publishedAt ?: item.createdAt)?.let {
                Text(it.replace('T', ' ').take(16), Modifier.padding(top = 6.dp), style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
