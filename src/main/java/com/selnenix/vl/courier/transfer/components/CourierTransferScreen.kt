/*
 * Renders the job transfer screen from a CourierTransferUiState. While loading it shows a centred
 * spinner. Otherwise it shows a list that opens with the XP penalty warning, then an optional
 * error banner, an empty-list hint and one card per candidate. A tap on a card hands that
 * candidate unchanged to onTransfer. While isSubmitting is true the cards ignore clicks, so the
 * screen itself keeps no state.
 */
package com.selnenix.vl.courier.transfer.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selnenix.vl.CourierTransferCandidateDto
import com.selnenix.vl.courier.components.CourierColors
import com.selnenix.vl.courier.components.CourierInfoBanner
import com.selnenix.vl.courier.components.CourierSectionCard
import com.selnenix.vl.courier.transfer.CourierTransferUiState
import com.selnenix.vl.ui.KupolTopBar

/** Couriers a job can be handed to; a tap on one transfers the job (and costs [CourierTransferUiState.xpPenalty] XP). */
@Composable
fun CourierTransferScreen(
    state: CourierTransferUiState,
    onBack: () -> Unit,
    onTransfer: (CourierTransferCandidateDto) -> Unit,
) {
    Scaffold(topBar = { KupolTopBar("Передать заказ", onBack = onBack) }) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // While loading, neither the banners nor the candidates are drawn, even if the state
            // already holds them.
            if (state.isLoading) {
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            } else {
                LazyColumn(contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    item { CourierInfoBanner("Передача заказа снимет ${state.xpPenalty} XP", isWarning = true) }
                    // The error banner sits under the penalty banner and does not replace the
                    // candidate list.
                    state.error?.let { item { CourierInfoBanner(it, error = true) } }
                    // The hint and the candidate cards are exclusive only because an empty list
                    // yields no cards. The penalty banner still shows above the hint.
                    if (state.candidates.isEmpty()) item { Text("Свободных курьеров рядом нет", color = CourierColors.textSecondary) }
                    // Items are keyed by userId, and Compose lazy lists reject duplicate keys, so
                    // candidate ids must be unique. Clicks are disabled while isSubmitting, which
                    // blocks a second transfer during the first.
                    items(state.candidates, key = { it.userId }) { candidate ->
                        CourierSectionCard(Modifier.clickable(enabled = !state.isSubmitting) { onTransfer(candidate) }) {
                            Text(candidate.name, fontWeight = FontWeight.Bold, color = CourierColors.textPrimary)
                            // The secondary line gives XP and the active job count. For example,
                            // 120 XP and 2 jobs show "Опыт 120 XP · активных заказов: 2".
                            Text("Опыт ${candidate.experiencePoints} XP · активных заказов: ${candidate.activeRequestsCount}", color = CourierColors.textSecondary)
                        }
                    }
                }
            }
        }
    }
}
