/*
 * Shows the list of deliveries for one partner point, built from the view model's UI state inside
 * a scaffold whose header uses the caller's titles and back action. On each recomposition the
 * latest state fills one lazy column with rows in fixed order: error text, then delivery count and
 * token total, then loading text, then empty-list text, then one card per delivery. Several of
 * these rows can appear together; for example, loading text can show above items that are already
 * loaded.
 */
package com.selnenix.vl.partner.points

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenix.vl.partner.PartnerColors
import com.selnenix.vl.partner.components.PartnerDeliveryCard
import com.selnenix.vl.partner.components.PartnerScreenHeader
import com.selnenix.vl.partner.components.companyReward
import com.selnenix.vl.partner.components.courierReward

/**
 * Список доставок для одной точки партнёра.
 *
 * Параметры [pointTitle]/[subtitle] рисуются в шапке.
 */
@Composable
fun PartnerPointDeliveriesScreen(
    viewModel: PartnerPointDeliveriesViewModel,
    pointTitle: String,
    subtitle: String?,
    onBack: () -> Unit
) {
    // Collecting the flow as state recomposes the screen on every new emission, so each row
    // condition below is checked against the current state.
    val state by viewModel.uiState.collectAsState()

    // Only the scaffold's top and bottom insets are applied to the list's content padding, with 24
    // dp added at the bottom. Horizontal spacing comes from each row's own 16 dp padding.
    Scaffold(
        topBar = {
            PartnerScreenHeader(title = pointTitle, subtitle = subtitle, onBack = onBack)
        },
        containerColor = PartnerColors.screenBackground
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                top = paddingValues.calculateTopPadding(),
                bottom = paddingValues.calculateBottomPadding() + 24.dp
            )
        ) {
            // Ошибки
            if (!state.errorMessage.isNullOrBlank()) {
                // The isNullOrBlank check above guarantees a non-null message here, so the
                // non-null assertion cannot throw.
                item {
                    Text(
                        text = state.errorMessage!!,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                        color = PartnerColors.error,
                        fontSize = 13.sp
                    )
                }
            }

            // Кол-во доставок и итоговая сумма
            if (state.total > 0) {
                // This summary row is shown only when the total is positive, so a total of zero
                // hides it completely.
                item {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = "Доставок: ${state.total}",
                            color = PartnerColors.textSecondary,
                            fontSize = 13.sp
                        )
                        // The token total is printed as it is stored in state, with no formatting
                        // applied.
                        Text(
                            text = "Итого: ${state.tokensTotal}",
                            color = PartnerColors.info,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }

            // The loading row does not replace the list, so cards already in state stay visible
            // while loading.
            if (state.isLoading) {
                item {
                    Text(
                        text = "Загрузка…",
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                        color = PartnerColors.textSecondary,
                        fontSize = 14.sp
                    )
                }
            }

            // The empty message needs all three conditions: loading has finished, there are no
            // items, and the error is null.
            if (!state.isLoading && state.items.isEmpty() && state.errorMessage == null) {
                item {
                    Text(
                        text = "Доставок нет.",
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                        color = PartnerColors.textSecondary,
                        fontSize = 14.sp
                    )
                }
            }

            // Delivery ids serve as stable keys. They must be unique within the list, because
            // LazyColumn throws an error on duplicate keys.
            items(state.items, key = { it.id }) { request ->
                val courierReward = request.courierReward()
                // The company reward is worked out from the courier reward, so the courier value
                // is computed once and passed both to the card and to companyReward.
                PartnerDeliveryCard(
                    request = request,
                    courierReward = courierReward,
                    companyReward = request.companyReward(courierReward),
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
                )
            }
        }
    }
}
