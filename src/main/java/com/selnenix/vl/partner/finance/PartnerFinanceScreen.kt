/*
 * Renders a partner finance dashboard in Compose. The screen collects the view model's UI state,
 * asks it to load once, and builds a lazy list whose sections depend on state fields. A period
 * chip row always comes first. An error line and a loading indicator each appear on their own
 * flag. All metric sections appear only while a dashboard object is present. Top-level helpers
 * format ruble amounts, plain integers, signed deltas and ISO dates for these sections; of them,
 * only deltaText and SectionTitle are private.
 */
package com.selnenix.vl.partner.finance

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.PartnerFinanceMetricDto
import com.selnenix.vl.partner.PartnerColors
import com.selnenix.vl.partner.components.PartnerFilterChipRow
import com.selnenix.vl.partner.components.PartnerInfoCard
import com.selnenix.vl.partner.components.PartnerLoadingCenter
import com.selnenix.vl.partner.components.PartnerSectionHeader
import com.selnenix.vl.partner.components.PartnerMetricData
import com.selnenix.vl.partner.components.PartnerMetricRow
import com.selnenix.vl.partner.components.PartnerRowsCard
import com.selnenix.vl.partner.components.PartnerScreenHeader
import com.selnenix.vl.partner.components.periodChipsFinance
import java.time.LocalDate
import java.time.format.DateTimeFormatter

@Composable
fun PartnerFinanceScreen(
    viewModel: PartnerFinanceViewModel,
    onBack: () -> Unit,
) {
    // The delegated state recomposes the screen on every emission of uiState, so each branch below
    // reflects the latest snapshot.
    val state by viewModel.uiState.collectAsState()
    // Keyed on Unit, load runs when the screen enters composition, not on each recomposition; it
    // runs again only if the screen leaves composition and comes back.
    LaunchedEffect(Unit) { viewModel.load() }

    // The header subtitle appears only when both dateFrom and dateTo are non-blank; each bound
    // goes through fmtIsoDate, so unparsable text is shown as-is.
    Scaffold(
        topBar = {
            PartnerScreenHeader(
                title = "Финансы",
                subtitle = if (state.dateFrom.isNotBlank() && state.dateTo.isNotBlank()) "${fmtIsoDate(state.dateFrom)} – ${fmtIsoDate(state.dateTo)}" else null,
                onBack = onBack,
            )
        },
        containerColor = PartnerColors.screenBackground,
    ) { inner ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(top = inner.calculateTopPadding(), bottom = inner.calculateBottomPadding() + 24.dp),
        ) {
            // The selected chip comes from state.preset, and a tap hands the chip id to setPreset;
            // what happens next is up to the view model.
            item {
                PartnerFilterChipRow(
                    chips = periodChipsFinance,
                    selectedId = state.preset,
                    onSelect = { viewModel.setPreset(it) },
                    modifier = Modifier.padding(vertical = 8.dp),
                )
            }
            // The isNullOrBlank check is what makes the non-null assertion below hold; a blank
            // message renders nothing.
            if (!state.errorMessage.isNullOrBlank()) {
                item {
                    Text(
                        state.errorMessage!!,
                        color = PartnerColors.error,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    )
                }
            }
            // Loading and dashboard are checked independently, so the spinner and an existing
            // dashboard can render together while isLoading is true.
            if (state.isLoading) {
                item { PartnerLoadingCenter() }
            }
            // Copying the delegated state property into a local val lets the null check smart-cast
            // dash to non-null inside every item lambda below.
            val dash = state.dashboard
            if (dash != null) {
                item { SectionTitle("Ключевые метрики") }
                item {
                    // When a KPI has no deltaAbs, deltaText returns null and that card shows no
                    // delta line.
                    PartnerMetricRow(
                        metrics = listOf(
                            PartnerMetricData("Поступления", fmtRub(dash.incomingRub), deltaText(dash.incomingKpi), Color(0xFFDCFCE7)),
                            PartnerMetricData("Списания", fmtRub(dash.outgoingRub), deltaText(dash.outgoingKpi), Color(0xFFFEE2E2)),
                            PartnerMetricData("Чистый поток", fmtRub(dash.netRub), deltaText(dash.netKpi), Color(0xFFEFF6FF)),
                        ),
                    )
                }

                item { Spacer(Modifier.height(8.dp)) }
                item { SectionTitle("Денежные счета") }
                item {
                    PartnerMetricRow(
                        metrics = listOf(
                            PartnerMetricData("Банк", fmtRub(dash.bankRub), null, Color.White),
                            PartnerMetricData("Касса", fmtRub(dash.cashRub), null, Color.White),
                        ),
                    )
                }

                // Saldo uses the company's own figure as the main value and shows the figure that
                // includes debt as the secondary line.
                item { SectionTitle("По второй вкладке") }
                item {
                    PartnerMetricRow(
                        metrics = listOf(
                            PartnerMetricData(
                                "Сальдо компании",
                                fmtRub(dash.companyOwnSaldoRub),
                                "с долгом: ${fmtRub(dash.companySaldoWithDebtRub)}",
                                Color(0xFFEFF6FF),
                            ),
                            PartnerMetricData(
                                "Обязательства",
                                fmtRub(dash.obligationsRubBySellRate),
                                "по sell_rate",
                                Color(0xFFFFF7ED),
                            ),
                        ),
                    )
                }

                item { SectionTitle("Курьеры") }
                item {
                    PartnerMetricRow(
                        metrics = listOf(
                            PartnerMetricData(
                                "Долг курьерам",
                                fmtRub(dash.courierUnpaidObligationsRubBySellRate),
                                "Начислено за смены, не выплачено",
                                Color(0xFFFFF7ED),
                            ),
                            PartnerMetricData(
                                "Бонусы заданий",
                                fmtRub(dash.courierTaskRewardOutstandingRubBySellRate),
                                "${dash.courierTaskRewardOutstandingCrystals} кр. не выведено",
                                Color(0xFFFFFBEB),
                            ),
                        ),
                    )
                }

                item { Spacer(Modifier.height(8.dp)) }
                item { SectionTitle("Итоги периода (по второй вкладке)") }
                // Crystal counts use fmtInt without the ruble sign, and only their ruble
                // equivalent is priced at buy_rate. Organisation debt below is priced at
                // sell_rate.
                item {
                    PartnerInfoCard(
                        title = "Баланс кристаллов",
                        amount = fmtInt(dash.crystalsTotal),
                        subtitle = "Пользователи: ${fmtInt(dash.usersCrystalsTotal)} · Компании: ${fmtInt(dash.organizationsCrystalsTotal)}\n${fmtRub(dash.crystalsRubByBuyRate)} по buy_rate",
                        modifier = Modifier.padding(bottom = 8.dp),
                    )
                }
                item {
                    PartnerInfoCard(
                        title = "Нам должны организации",
                        amount = fmtInt(dash.companiesDebtCrystals),
                        subtitle = "Компаний: ${dash.companiesDebtCount} · ${fmtRub(dash.companiesDebtRubBySellRate)} по sell_rate",
                        modifier = Modifier.padding(bottom = 8.dp),
                    )
                }

                item { SectionTitle("Операционные блоки") }
                item {
                    // Counts are shown with toString, so unlike fmtInt they get no thousands
                    // grouping.
                    PartnerMetricRow(
                        metrics = listOf(
                            PartnerMetricData("Необработанные", dash.pendingReceiptsCount.toString(), "поступления", Color(0xFFFFF7ED)),
                            PartnerMetricData("Неоплаченные счета", dash.unpaidInvoicesCount.toString(), fmtRub(dash.unpaidInvoicesAmountRub), Color(0xFFFFF7ED)),
                        ),
                    )
                }

                item { Spacer(Modifier.height(8.dp)) }
                item { SectionTitle("Операционные расходы") }
                item {
                    PartnerRowsCard(
                        rows = listOf(
                            "Налоги" to fmtRub(dash.taxRub),
                            "Банковские комиссии" to fmtRub(dash.bankFeeRub),
                            "Выплаты" to fmtRub(dash.payoutRub),
                            "Прочие расходы" to fmtRub(dash.otherExpenseRub),
                        ),
                    )
                }

                item { Spacer(Modifier.height(8.dp)) }
                item { SectionTitle("Динамика") }
                item {
                    // takeLast(10) keeps the newest ten points only if trend is ordered
                    // oldest-first; with three points all three show, and an empty list falls
                    // through to the single placeholder row.
                    val trendRows = dash.trend.takeLast(10).map {
                        fmtIsoDate(it.day) to "IN ${fmtRub(it.incomingRub)} · OUT ${fmtRub(it.outgoingRub)} · NET ${fmtRub(it.netRub)}"
                    }
                    PartnerRowsCard(trendRows.ifEmpty { listOf("Нет данных" to "-") })
                }

                item { Spacer(Modifier.height(8.dp)) }
                item { SectionTitle("Оповещения") }
                // Each alert gets its own lazy item with its level upper-cased; with no alerts,
                // one fixed OK card stands in.
                if (dash.alerts.isEmpty()) {
                    item { PartnerInfoCard("Критичных алертов нет", "OK", "Финансовые показатели в норме") }
                } else {
                    for (alert in dash.alerts) {
                        item {
                            PartnerInfoCard(alert.title, alert.level.uppercase(), alert.hint, Modifier.padding(bottom = 8.dp))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Builds the delta line. Example: deltaAbs 1500 and deltaPct 2.345 give "+1 500 ₽ · 2.3%" where
 * the locale groups with commas. Negative values keep the minus from formatting, and zero gets no
 * sign. The percent decimal separator follows the default locale.
 */
private fun deltaText(m: PartnerFinanceMetricDto): String? {
    val abs = m.deltaAbs ?: return null
    val pct = m.deltaPct?.let { "%.1f%%".format(it) }
    return "${if (abs > 0) "+" else ""}${fmtRub(abs)}" + if (pct != null) " · $pct" else ""
}

/**
 * "%,d" groups by the default locale, and only comma separators are swapped for spaces. For
 * example, 1234567 becomes "1,234,567 ₽", then "1 234 567 ₽"; separators other than commas pass
 * through unchanged.
 */
fun fmtRub(value: Int): String = "%,d ₽".format(value).replace(',', ' ')
fun fmtInt(value: Int): String = "%,d".format(value).replace(',', ' ')
/**
 * take(10) strips any time suffix so a date-time string still parses as a date. Null or blank
 * input yields "-", and unparsable text returns its first ten characters unchanged.
 */
fun fmtIsoDate(value: String?): String {
    val raw = value.orEmpty().take(10)
    return runCatching { LocalDate.parse(raw).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) }.getOrElse { raw.ifBlank { "-" } }
}

/**
 * A thin wrapper so every section heading in this screen goes through one call site.
 */
@Composable
private fun SectionTitle(text: String) = PartnerSectionHeader(text)
