/*
 * Shows a filterable list of partner points driven by the view model's uiState, which this
 * composable collects and only reads. User actions go back to the view model: period chips call
 * setPreset, status chips call setStatus, and the custom chip opens two chained date pickers whose
 * ordered ISO dates go to setCustomRange. Below the filters the list shows, in order, an error
 * line, the summary counts, loading or empty state, and one card per point. The private helpers
 * format the custom chip's label and collect the date range.
 */
package com.selnenix.vl.partner.points

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Store
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.PartnerPointDto
import com.selnenix.vl.partner.PartnerColors
import com.selnenix.vl.partner.components.PartnerEmptyState
import com.selnenix.vl.partner.components.PartnerFilterChipRow
import com.selnenix.vl.partner.components.PartnerLoadingState
import com.selnenix.vl.partner.components.PartnerPointCard
import com.selnenix.vl.partner.components.PartnerScreenHeader
import com.selnenix.vl.partner.components.periodChips
import com.selnenix.vl.partner.components.pointStatusChips
import java.time.LocalDate
import java.time.format.DateTimeFormatter

@Composable
fun PartnerPointsScreen(
    viewModel: PartnerPointsViewModel,
    onBack: () -> Unit,
    onPointClick: (PartnerPointDto) -> Unit,
) {
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // The Unit key runs load once per entry into composition, not on every recomposition or state
    // change.
    LaunchedEffect(Unit) { viewModel.load() }

    // While a custom range is active, the custom chip's label is replaced by the range in dd.MM –
    // dd.MM form; every other chip is passed through unchanged.
    val chips = periodChips.map { chip ->
        when (chip.id) {
            "custom" -> if (state.isCustomActive) {
                chip.copy(label = "${state.customFrom.fmt()} – ${state.customTo.fmt()}")
            } else chip
            else -> chip
        }
    }

    Scaffold(
        topBar = { PartnerScreenHeader("Точки / Витрины", onBack = onBack) },
        containerColor = PartnerColors.screenBackground,
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                top = padding.calculateTopPadding(),
                bottom = padding.calculateBottomPadding() + 24.dp,
            ),
        ) {
            item {
                Column {
                    PartnerFilterChipRow(
                        chips = chips,
                        selectedId = state.selectedPreset,
                        onSelect = { id ->
                            if (id == "custom") {
                                // This does not select the custom chip by itself. The highlight
                                // follows state.selectedPreset, and onResult fires only if the
                                // user confirms both dialogs.
                                pickDateRange(context) { from, to -> viewModel.setCustomRange(from, to) }
                            } else {
                                viewModel.setPreset(id)
                            }
                        },
                    )
                    PartnerFilterChipRow(
                        chips = pointStatusChips,
                        selectedId = state.selectedStatus,
                        onSelect = { viewModel.setStatus(it) },
                    )
                }
            }

            // A blank message is skipped, so no empty row is drawn.
            state.errorMessage?.takeIf { it.isNotBlank() }?.let { msg ->
                item {
                    Text(msg, color = PartnerColors.error, fontSize = 13.sp,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
                }
            }

            // The row appears only when total or deliveriesCount is positive, so a nonzero
            // openPoints alone does not show it.
            if (state.total > 0 || state.deliveriesCount > 0) {
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text("Точек: ${state.total}", color = PartnerColors.textSecondary, fontSize = 13.sp)
                        Text(
                            "Открыто: ${state.openPoints}",
                            color = PartnerColors.onlineGreen,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text("Доставок: ${state.deliveriesCount}", color = PartnerColors.info, fontSize = 13.sp)
                    }
                }
            }

            if (state.isLoading) {
                item { PartnerLoadingState() }
            }
            // The check is for null, so a blank but non-null errorMessage hides both the error
            // line and this empty state.
            if (!state.isLoading && state.items.isEmpty() && state.errorMessage == null) {
                item {
                    PartnerEmptyState("Нет точек", "Попробуйте изменить фильтры.", icon = Icons.Outlined.Store)
                }
            }
            // Keys are point ids, and Compose lazy lists reject duplicate keys, so ids must be
            // unique within items.
            items(state.items, key = { it.id }) { point ->
                PartnerPointCard(
                    point = point,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    onClick = { onPointClick(point) },
                )
            }
        }
    }
}

/**
 * Keeps the first 10 characters, so a yyyy-MM-ddTHH:mm timestamp becomes yyyy-MM-dd, then shows it
 * as dd.MM. If parsing fails it shows that raw prefix, or "?" when it is null or blank.
 */
private fun String?.fmt(): String {
    val raw = this?.take(10).orEmpty()
    return runCatching {
        LocalDate.parse(raw).format(DateTimeFormatter.ofPattern("dd.MM"))
    }.getOrElse { raw.ifBlank { "?" } }
}

/**
 * Opens a start-date dialog at today; confirming it opens an end-date dialog at the chosen start.
 * The two dates are swapped if needed so the earlier one comes first, and both are passed as ISO
 * yyyy-MM-dd strings. DatePickerDialog months are zero-based, hence the +1 when reading and -1
 * when seeding. Cancelling either dialog means onResult is never called.
 */
private fun pickDateRange(context: Context, onResult: (String, String) -> Unit) {
    val today = LocalDate.now()
    DatePickerDialog(context, { _, y, m, d ->
        val from = LocalDate.of(y, m + 1, d)
        DatePickerDialog(context, { _, y2, m2, d2 ->
            val to = LocalDate.of(y2, m2 + 1, d2)
            onResult(
                if (from <= to) from.toString() else to.toString(),
                if (from <= to) to.toString() else from.toString(),
            )
        }, from.year, from.monthValue - 1, from.dayOfMonth).show()
    }, today.year, today.monthValue - 1, today.dayOfMonth).show()
}
