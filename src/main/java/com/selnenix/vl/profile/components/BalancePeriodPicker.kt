/*
 * The balance history's own period picker: a month calendar in a dialog. The first tapped day
 * starts the period and the second ends it (put in order); «Применить» hands both days on as the
 * epoch milliseconds of their local midnight, a single day giving the same start and end.
 */
package com.selnenix.vl.profile.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

@Composable
fun BalancePeriodPicker(onApply: (Long, Long) -> Unit, onDismiss: () -> Unit) {
    var month by remember { mutableStateOf(YearMonth.now()) }
    var start by remember { mutableStateOf<LocalDate?>(null) }
    var end by remember { mutableStateOf<LocalDate?>(null) }
    val millis = { day: LocalDate -> day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() }
    val format = DateTimeFormatter.ofPattern("dd.MM.yyyy")
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Период") },
        text = {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { month = month.minusMonths(1) }, content = previousMonthIcon)
                    Text(
                        month.month.getDisplayName(TextStyle.FULL_STANDALONE, Locale("ru")).replaceFirstChar { it.uppercase() } + " ${month.year}",
                        Modifier.weight(1f), textAlign = TextAlign.Center, fontWeight = FontWeight.SemiBold,
                    )
                    IconButton(onClick = { month = month.plusMonths(1) }, content = nextMonthIcon)
                }
                Row { listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс").forEach { Text(it, Modifier.weight(1f), textAlign = TextAlign.Center, color = ProfileColors.textSecondary) } }
                // Monday first: the month's first day is preceded by empty cells.
                val days = List(month.atDay(1).dayOfWeek.value - 1) { null } + (1..month.lengthOfMonth()).map { month.atDay(it) }
                days.chunked(7).forEach { week ->
                    Row {
                        (week + List(7 - week.size) { null }).forEach { day ->
                            val chosen = day != null && (day == start || day == end || (start != null && end != null && day > start!! && day < end!!))
                            Box(
                                Modifier.weight(1f).aspectRatio(1f).padding(2.dp).clip(CircleShape)
                                    .background(if (chosen) ProfileColors.info else Color.Transparent)
                                    .then(if (day == null) Modifier else Modifier.clickable {
                                        val from = start
                                        if (from == null || end != null) { start = day; end = null }
                                        else if (day < from) { start = day; end = from } else end = day
                                    }),
                                contentAlignment = Alignment.Center,
                            ) { if (day != null) Text("${day.dayOfMonth}", color = if (chosen) Color.White else ProfileColors.textPrimary) }
                        }
                    }
                }
                Text(
                    start?.let { it.format(format) + " — " + (end ?: it).format(format) } ?: "Выберите первый и последний день",
                    color = ProfileColors.textSecondary,
                )
            }
        },
        confirmButton = { TextButton(onClick = { start?.let { onApply(millis(it), millis(end ?: it)) } }, enabled = start != null) { Text("Применить") } },
        dismissButton = { TextButton(onClick = onDismiss, content = cancelButtonContent) },
    )
}
