/*
 * Renders a partner's dividend page from a view model's state. It collects uiState, asks for one
 * load, then lists an error line, a loading line and, once data exists, a gradient hero card,
 * three rows of metric pairs, a rate breakdown and a payout history. Private composables build the
 * hero card, its tiles and each history card. Three formatting helpers turn whole rubles, basis
 * points and ISO-8601 timestamps into display text and are shared by every part of the screen. The
 * screen only reads state and calls load and onBack; it changes no state itself.
 */
package com.selnenix.vl.partner.dividends

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenix.vl.PartnerDividendHistoryItemDto
import com.selnenix.vl.PartnerDividendsDto
import com.selnenix.vl.partner.PartnerColors
import com.selnenix.vl.partner.components.PartnerInfoCard
import com.selnenix.vl.partner.components.PartnerMetricData
import com.selnenix.vl.partner.components.PartnerMetricRow
import com.selnenix.vl.partner.components.PartnerRowsCard
import com.selnenix.vl.partner.components.PartnerScreenHeader

import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun PartnerDividendsScreen(
    viewModel: PartnerDividendsViewModel,
    onBack: () -> Unit,
) {
    // Delegating with by means that every new uiState emission recomposes the screen, so the
    // header, errors and list always reflect the latest state.
    val ui by viewModel.uiState.collectAsState()
    // Keying on Unit runs load once when the screen enters composition, not on each recomposition.
    // It runs again only if the screen leaves composition and comes back.
    LaunchedEffect(Unit) {
        viewModel.load()
    }
    Scaffold(
        containerColor = PartnerColors.screenBackground,
        topBar = {
            PartnerScreenHeader(
                title = "Дивиденды",
                subtitle = ui.data?.serviceCity?.name?.takeIf { it.isNotBlank() },
                onBack = onBack,
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                top = padding.calculateTopPadding(),
                bottom = padding.calculateBottomPadding() + 24.dp,
            ),
        ) {
            // The error, loading and data sections are checked independently. An error can appear
            // together with the loading text or above earlier data.
            if (!ui.errorMessage.isNullOrBlank()) {
                item {
                    Text(
                        ui.errorMessage!!,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        color = PartnerColors.error,
                        fontSize = 13.sp,
                    )
                }
            }
            if (ui.isLoading) {
                item {
                    Text("Загружаем дивиденды...", modifier = Modifier.padding(16.dp), color = PartnerColors.textMuted, fontSize = 14.sp)
                }
            }
            // This returns from the LazyColumn builder lambda, not from the screen. Without data,
            // only the error and loading items are emitted.
            val data = ui.data ?: return@LazyColumn
            item { Spacer(Modifier.height(12.dp)) }
            item { DividendsHeroCard(data) }
            item { Spacer(Modifier.height(12.dp)) }
            item { Spacer(Modifier.height(8.dp)) }
            item {
                PartnerMetricRow(
                    listOf(
                        PartnerMetricData("Реальные остатки", fmtRub(data.totals.realBalanceRub), "банк + касса", Color(0xFFEFF6FF)),
                        PartnerMetricData("Долги компаний", fmtRub(data.totals.companiesDebtRub), "по sell_rate", Color(0xFFFFF7ED)),
                    ),
                )
            }
            item { Spacer(Modifier.height(8.dp)) }
            item {
                PartnerMetricRow(
                    listOf(
                        PartnerMetricData("Долг курьерам", fmtRub(data.totals.courierUnpaidObligationsRub), "начислено, не выплачено", Color(0xFFFFF7ED)),
                        PartnerMetricData("Бонусы заданий", fmtRub(data.totals.courierTaskRewardOutstandingRub), "${data.totals.courierTaskRewardOutstandingCrystals} кр. не выведено", Color(0xFFFFFBEB)),
                    ),
                )
            }
            item { Spacer(Modifier.height(8.dp)) }
            item {
                PartnerMetricRow(
                    listOf(
                        PartnerMetricData("Сальдо компании", fmtRub(data.ownSaldo.companyOwnSaldoRub), "без долгов", Color.White),
                        PartnerMetricData("С учётом долгов", fmtRub(data.saldoWithDebt.companySaldoWithDebtRub), "прогноз", Color(0xFFECFDF5)),
                    ),
                )
            }
            item { Spacer(Modifier.height(8.dp)) }
            item { Spacer(Modifier.height(8.dp)) }
            item {
                PartnerRowsCard(
                    listOf(
                        "Ваша ставка" to fmtPercent(data.partner.percentBps),
                        "От сальдо без долгов" to fmtRub(data.partner.amountOwnSaldoRub),
                        "От сальдо с учётом долгов" to fmtRub(data.partner.amountSaldoWithDebtRub),
                        "Общая доля партнёров" to fmtPercent(data.ownSaldo.totalPercentBps),
                    ),
                )
            }
            item { Spacer(Modifier.height(18.dp)) }
            item {
                Text(
                    "ИСТОРИЯ ВЫПЛАТ",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = PartnerColors.textMuted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            if (data.history.isEmpty()) {
                item {
                    Text(
                        "Выплат дивидендов пока не было",
                        modifier = Modifier.padding(16.dp),
                        color = PartnerColors.textSubtle,
                        fontSize = 13.sp,
                    )
                }
            } else {
                // Each history entry becomes its own lazy item, in the order the list holds. An
                // item's own bottom padding spaces it from the next card.
                for (entry in data.history) {
                    item {
                        DividendHistoryCard(entry, modifier = Modifier.padding(bottom = 8.dp))
                    }
                }
            }
        }
    }
}

@Composable
private fun DividendsHeroCard(dto: PartnerDividendsDto) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(Brush.linearGradient(listOf(Color(0xFF0F2D5C), Color(0xFF2563EB))))
            .padding(16.dp),
    ) {
        Column {
            Text(dto.partner.fullName, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(
                "${fmtPercent(dto.partner.percentBps)} · ${if (dto.partner.isActive) "активная доля" else "доля не активна"}",
                modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
                color = Color(0xFFD8E8FF),
                fontSize = 12.sp,
            )
            // Both tiles take weight 1f, so they split the row width equally after the 10dp gap
            // and stay aligned at the top when their texts wrap differently.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                DividendsHeroMetric("Можно получить", fmtRub(dto.partner.amountOwnSaldoRub), "без долгов", Modifier.weight(1f))
                DividendsHeroMetric("Уже получили", fmtRub(dto.partner.paidTotalRub), "${dto.partner.paidCount} выплат", Modifier.weight(1f))
            }
            // The last-payment line appears only when lastPaidAt is non-null. A blank value still
            // shows the line, with "-" from fmtDate.
            dto.partner.lastPaidAt?.let {
                Text(
                    "Последняя выплата: ${fmtDate(it)}",
                    modifier = Modifier.padding(top = 12.dp),
                    color = Color(0xFFEFF6FF),
                    fontSize = 12.sp,
                )
            }
        }
    }
}

@Composable
private fun DividendsHeroMetric(label: String, value: String, hint: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so a weight from the Row applies to the whole tile before
    // it is clipped, filled and bordered.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0x22FFFFFF))
            .border(1.dp, Color(0x44FFFFFF), RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Text(label, color = Color(0xFFD8E8FF), fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(value, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(hint, modifier = Modifier.padding(top = 2.dp), color = Color(0xFFEFF6FF), fontSize = 11.sp)
    }
}

@Composable
private fun DividendHistoryCard(item: PartnerDividendHistoryItemDto, modifier: Modifier = Modifier) {
    // A missing account, missing name or blank name all fall back to the generic label.
    val accountName = item.account?.name?.takeIf { it.isNotBlank() } ?: "Счёт"
    // Only the exact string "saldo_with_debt" picks the with-debt label. Null or any other mode is
    // shown as the own-saldo base.
    val baseLabel = if (item.baseMode == "saldo_with_debt") "с учётом долгов" else "без долгов"
    PartnerInfoCard(
        title = fmtDate(item.payoutDate),
        subtitle = fmtRub(item.amountRub),
        meta = "$accountName · $baseLabel · ${fmtPercent(item.percentBps)}",
        modifier = modifier,
    )
}

/**
 * Grouping uses the default locale's separator, and any commas it produces become spaces. Where
 * the separator is a comma, 1234567 becomes "1,234,567 ₽" and then "1 234 567 ₽". Negative values
 * keep their minus sign.
 */
private fun fmtRub(value: Int): String {
    return "%,d ₽".format(value).replace(',', ' ')
}

/**
 * Basis points are divided by 100 for a percentage. Locale.US forces a dot as the decimal
 * separator so the ".00%" replace can match. For example, 1500 formats as "15.00%" and trims to
 * "15%", while 1250 stays "12.50%".
 */
private fun fmtPercent(percentBps: Int): String {
    return "%.2f%%".format(Locale.US, percentBps / 100.0).replace(".00%", "%")
}

/**
 * Null and blank input both give "-". Anything else must parse as a full ISO-8601 offset date-time
 * to be shown as day.month.year.
 */
private fun fmtDate(value: String?): String {
    val s = value.orEmpty()
    if (s.isBlank()) return "-"
    return runCatching {
        OffsetDateTime.parse(s).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
    }.getOrElse {
        // When parsing fails, such as for a plain date with no time or offset, the first ten
        // characters are shown as they are. A shorter string is shown whole.
        s.take(10)
    }
}
