package com.selnenix.vl.errands.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selnenix.vl.errands.ErrandDraft
import com.selnenix.vl.errands.ErrandsViewModel

// Content of the courier card's time section: header, mode chips and the date/time tiles.
// Both time tiles open the same time picker; the state records which bound is being edited.
@Composable
private fun ColumnScope.ErrandCardTimeCard(
    draft: ErrandDraft,
    model: ErrandsViewModel,
    showDatePicker: MutableState<Boolean>,
    timePickerTarget: MutableState<String?>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            Icons.Filled.Schedule,
            null,
            Modifier.size(20.dp),
            tint = ErrandsColors.accent,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = "Когда забрать",
            color = ErrandsColors.textPrimary,
            fontWeight = FontWeight.Bold,
        )
    }
    Spacer(Modifier.height(10.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The codes must match what setTimeMode stores, because the checks below compare
        // draft.timeMode to the same literals. The lambda is keyed on model and code, so each chip
        // keeps one click handler until either changes.
        listOf("asap" to "Скорее", "exact" to "Точно", "interval" to "Интервал").forEach { (code, label) ->
            FilterChip(
                selected = draft.timeMode == code,
                onClick = remember(model, code) {
                    { model.setTimeMode(code) }
                },
                label = {
                    Text(
                        text = label,
                        maxLines = 1,
                        softWrap = false,
                        overflow = TextOverflow.Clip,
                        style = MaterialTheme.typography.labelMedium,
                    )
                },
                colors = errandChipColors(),
                border = null,
            )
        }
    }
    Spacer(Modifier.height(12.dp))
    // Only "asap" hides the tiles. Any other mode value, known or not, shows the date and time
    // tiles.
    if (draft.timeMode == "asap") {
        Text(
            text = "Курьер заберёт отправление в ближайшее время",
            style = MaterialTheme.typography.bodyMedium,
            color = ErrandsColors.textSecondary,
        )
    } else {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The weights split the row 1.5 : 1 in exact mode, giving the date 60%. In interval
            // mode they split 1.5 : 1 : 1, giving the date about 43%.
            ErrandValueTile(
                label = "Дата",
                value = formatErrandDay(draft.date),
                icon = Icons.Filled.CalendarToday,
                modifier = Modifier.weight(1.5f),
                onClick = remember {
                    { showDatePicker.value = true }
                },
            )
            // In exact mode this single tile edits fromTime, so an exact time is stored as the
            // "from" bound and toTime is not shown.
            ErrandValueTile(
                label = if (draft.timeMode == "interval") "С" else "Время",
                value = formatErrandTime(draft.fromTime),
                icon = Icons.Filled.Schedule,
                modifier = Modifier.weight(1f),
                onClick = remember {
                    { timePickerTarget.value = "from" }
                },
            )
            // The "to" tile exists only in interval mode, so the picker can be aimed at "to" only
            // from here.
            if (draft.timeMode == "interval") {
                ErrandValueTile(
                    label = "До",
                    value = formatErrandTime(draft.toTime),
                    icon = Icons.Filled.Schedule,
                    modifier = Modifier.weight(1f),
                    onClick = remember {
                        { timePickerTarget.value = "to" }
                    },
                )
            }
        }
    }
}
