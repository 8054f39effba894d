/*
 * Collects the view model's ui state and shows one of three views: a spinner, an error with a
 * retry button, or the campaign list. Each card reports a tap with the whole campaign object, so
 * the caller gets everything needed to open the report without another lookup.
 */
package com.selnenix.vl.food_seller.qrads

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
import androidx.compose.material3.Button
import androidx.compose.material3.Card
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
import com.selnenix.vl.FoodSellerQrCampaignDto
import com.selnenix.vl.ui.KupolTopBar

/** The storefront's QR advert campaigns with their visit counts; a tap opens the campaign report. */
@Composable
fun SellerQrAdsScreen(viewModel: SellerQrAdsViewModel, onBack: () -> Unit, onOpenCampaign: (FoodSellerQrCampaignDto) -> Unit) {
    val state by viewModel.uiState.collectAsState()
    // The subtitle reads total from the Content state rather than counting items, and it is absent
    // while loading or on error.
    Scaffold(topBar = { KupolTopBar(title = "QR-реклама", subtitle = (state as? SellerQrAdsUiState.Content)?.let { "Кампаний: ${it.total}" }, onBack = onBack) }) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            when (val s = state) {
                SellerQrAdsUiState.Loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                is SellerQrAdsUiState.Error -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(s.message, color = MaterialTheme.colorScheme.error)
                    // Retry calls refresh; getting back to Loading or Content is up to the view
                    // model's state.
                    Button(onClick = viewModel::refresh, content = ComposableSingletonsSellerQrAdsScreen.retryButtonText)
                }
                is SellerQrAdsUiState.Content -> if (s.items.isEmpty()) {
                    // An empty Content state gets this message instead of an empty list.
                    Text("Кампаний пока нет", Modifier.align(Alignment.Center))
                } else {
                    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Rows are keyed by campaign id, so a refresh that reorders the list keeps
                        // each row matched to its own campaign.
                        items(s.items, key = { it.id }) { campaign ->
                            Card(Modifier.fillMaxWidth().clickable { onOpenCampaign(campaign) }) {
                                Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                    ComposableSingletonsSellerQrAdsScreen.qrCodeIcon()
                                    Column(Modifier.weight(1f)) {
                                        Text(campaign.title, fontWeight = FontWeight.Bold)
                                        // Three counters from the campaign, for example "Сегодня:
                                        // 2 · 7 дней: 15 · всего: 40", printed without formatting.
                                        Text("Сегодня: ${campaign.visitsToday} · 7 дней: ${campaign.visits7d} · всего: ${campaign.visitsCount}",
                                            style = MaterialTheme.typography.bodySmall)
                                        Text("QR-кодов: ${campaign.qrLinksCount}", style = MaterialTheme.typography.bodySmall)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
