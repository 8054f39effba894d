/*
 * Shows the partner's couriers from PartnerCouriersViewModel's uiState flow and asks the view
 * model to load when the screen enters composition. The list opens with at most one status row: an
 * error, a spinner or an empty text. After that comes one tappable row per courier, and a tap
 * hands that courier to onOpenCourier. The header counts come from the same state as the rows.
 */
package com.selnenix.vl.partner.couriers

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.PartnerCourierDto
import com.selnenix.vl.partner.PartnerColors
import com.selnenix.vl.partner.components.PartnerEmptyState
import com.selnenix.vl.partner.components.PartnerLoadingState
import com.selnenix.vl.partner.components.PartnerScreenHeader
import com.selnenix.vl.partner.components.PartnerStatusBadge
import com.selnenix.vl.partner.components.courierTypeInfo

/** The partner's couriers with their on-line state; a tap opens the courier's card. */
@Composable
fun PartnerCouriersScreen(viewModel: PartnerCouriersViewModel, onBack: () -> Unit, onOpenCourier: (PartnerCourierDto) -> Unit) {
    val state by viewModel.uiState.collectAsState()
    // Keyed on Unit, so load runs once each time the screen enters composition and not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.load() }
    Scaffold(
        topBar = { PartnerScreenHeader("Курьеры", subtitle = "Всего: ${state.total} · онлайн: ${state.online}", onBack = onBack) },
        containerColor = PartnerColors.screenBackground,
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(top = padding.calculateTopPadding(), bottom = padding.calculateBottomPadding() + 24.dp)) {
            state.errorMessage?.let { msg -> item { Text(msg, Modifier.padding(16.dp), color = PartnerColors.error, fontSize = 13.sp) } }
            if (state.isLoading) item { PartnerLoadingState() }
            // The empty text needs all three conditions, so it never appears next to an error or
            // while a load is running.
            if (!state.isLoading && state.items.isEmpty() && state.errorMessage == null) item { PartnerEmptyState("Курьеров пока нет", "Здесь появятся курьеры вашего города.") }
            // Rows are keyed by courier id, and LazyColumn requires these keys to be unique within
            // the list.
            items(state.items, key = { it.id }) { courier ->
                Row(Modifier.fillMaxWidth().clickable { onOpenCourier(courier) }.padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(courier.fullName, color = PartnerColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        // Joins the second part of courierTypeInfo's result with the city and
                        // drops either one that is null. With one part present it shows alone
                        // without the separator; with both null the line is empty.
                        Text(listOfNotNull(courierTypeInfo(courier.courierType).second, courier.serviceCityName).joinToString(" · "), color = PartnerColors.textSecondary, fontSize = 13.sp)
                    }
                    Spacer(Modifier.width(8.dp))
                    // The label and the badge flag both come from isOnline, so the two always
                    // agree.
                    PartnerStatusBadge(if (courier.isOnline) "Онлайн" else "Офлайн", courier.isOnline)
                }
            }
        }
    }
}
