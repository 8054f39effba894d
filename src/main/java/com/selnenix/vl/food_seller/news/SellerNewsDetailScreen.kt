/*
 * Shows one seller news item: a spinner while loading, an error with retry, or the title, date and
 * body in a scrolling column. All content comes from the view model's UI state.
 */
package com.selnenix.vl.food_seller.news

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selnenix.vl.ui.KupolTopBar

/** One seller news item in full; the view model marks it read as it loads. */
@Composable
fun SellerNewsDetailScreen(viewModel: SellerNewsDetailViewModel, onBack: () -> Unit) {
    // Each emission of uiState recomposes the matching branch.
    val state by viewModel.uiState.collectAsState()
    Scaffold(topBar = { KupolTopBar(title = "Новость", onBack = onBack) }) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            when (val s = state) {
                SellerNewsDetailUiState.Loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                is SellerNewsDetailUiState.Error -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(s.message, color = MaterialTheme.colorScheme.error)
                    // Retry calls the view model's retry, so reloading is handled there.
                    Button(onClick = viewModel::retry, content = ComposableSingletonsSellerNewsDetailScreenKt.retryButtonContent)
                }
                is SellerNewsDetailUiState.Content -> Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
                    Text(s.item.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    (s.item.publishedAt ?: s.item.createdAt)?.let {
                        // An ISO-style value "YYYY-MM-DDTHH:MM:SS" becomes "YYYY-MM-DD HH:MM";
                        // shorter strings are kept whole, because take never pads.
                        Text(it.replace('T', ' ').take(16), Modifier.padding(top = 4.dp), style = MaterialTheme.typography.labelSmall)
                    }
                    // The body is plain text, and the verticalScroll on the column lets long items
                    // scroll.
                    Text(s.item.body, Modifier.padding(top = 12.dp), style = MaterialTheme.typography.bodyLarge)
                }
            }
        }
    }
}
