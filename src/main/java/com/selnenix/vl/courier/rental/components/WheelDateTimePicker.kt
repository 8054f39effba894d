/*
 * Shows a dialog with three scroll wheels for day, hour and minute, and hands the chosen moment to
 * onConfirm as epoch milliseconds. WheelDateTimeDialog turns the incoming timeMillis into three
 * list indices held in Compose state. Each WheelColumn reports the item under its centre band
 * through onChange, which writes that index back into the state. Pressing the confirm button
 * combines the three indices into one Calendar, while cancelling or dismissing only calls
 * onDismiss.
 */
package com.selnenix.vl.courier.rental.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.selnenix.vl.courier.components.CourierColors
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Барабан выбора даты и времени с шагом 5 минут. Дни покрывают сегодня + следующие 60 дней.
 */

private val DAY_LABEL_FMT = SimpleDateFormat("d MMM, EEE", Locale("ru"))

@Composable
fun WheelDateTimeDialog(
    title: String,
    timeMillis: Long,
    onDismiss: () -> Unit,
    onConfirm: (Long) -> Unit,
) {
    // Сегодня + 60 дней вперёд.
    val startOfToday = remember {
        // Midnight in the default time zone, computed once while the dialog stays in composition;
        // every day entry is derived from it.
        Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
    }
    val days = remember {
        (0..60).map { offset ->
            (startOfToday.clone() as Calendar).apply {
                // Calendar.add normalises across month and year ends, so offset 1 from 31 December
                // gives 1 January of the next year.
                add(Calendar.DAY_OF_YEAR, offset)
            }
        }
    }
    val dayLabels = remember {
        days.mapIndexed { i, cal ->
            when (i) {
                // Indices 0 and 1 get fixed words, and all later days use DAY_LABEL_FMT.
                0 -> "Сегодня"
                1 -> "Завтра"
                else -> DAY_LABEL_FMT.format(cal.time)
            }
        }
    }
    val hours = remember { (0..23).toList() }
    // Twelve entries, 0 to 55, so a minute value maps to index minute / 5.
    val minutes = remember { (0..55 step 5).toList() }

    val initial = remember {
        Calendar.getInstance().apply { timeInMillis = timeMillis }
    }
    val initialDayIndex = remember {
        val startOfInitial = (initial.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        // Both sides are midnights built the same way, so the millisecond values match exactly for
        // the same calendar day; a day outside the 61-day range gives -1, and that is clamped to
        // 0, which is today.
        days.indexOfFirst { it.timeInMillis == startOfInitial.timeInMillis }.coerceAtLeast(0)
    }
    var dayIdx by remember { mutableIntStateOf(initialDayIndex) }
    // The hours list is 0..23, so the hour itself serves as its index.
    var hourIdx by remember { mutableIntStateOf(initial.get(Calendar.HOUR_OF_DAY)) }
    // Minutes round down to the 5-minute grid, for example 47 gives 47 / 5 = 9, which is 45 on the
    // wheel.
    var minuteIdx by remember { mutableIntStateOf((initial.get(Calendar.MINUTE) / 5).coerceIn(0, minutes.lastIndex)) }

    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(20.dp),
            color = CourierColors.cardBackground,
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(
                    text = title,
                    color = CourierColors.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp),
                ) {
                    // Weights 2.2 : 1 : 1 leave the day column wide enough for labels such as "3
                    // мар, пн".
                    WheelColumn(
                        list = dayLabels,
                        selectedIndex = dayIdx,
                        onChange = { dayIdx = it },
                        modifier = Modifier.weight(2.2f),
                    )
                    WheelColumn(
                        list = hours.map { String.format("%02d", it) },
                        selectedIndex = hourIdx,
                        onChange = { hourIdx = it },
                        modifier = Modifier.weight(1f),
                    )
                    WheelColumn(
                        list = minutes.map { String.format("%02d", it) },
                        selectedIndex = minuteIdx,
                        onChange = { minuteIdx = it },
                        modifier = Modifier.weight(1f),
                    )
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    horizontalArrangement = Arrangement.End,
                ) {
                    TextButton(onClick = onDismiss) {
                        Text("Отмена")
                    }
                    TextButton(
                        onClick = {
                            val result = (days[dayIdx].clone() as Calendar).apply {
                                set(Calendar.HOUR_OF_DAY, hours[hourIdx])
                                set(Calendar.MINUTE, minutes[minuteIdx])
                                set(Calendar.SECOND, 0)
                                set(Calendar.MILLISECOND, 0)
                            }
                            onConfirm(result.timeInMillis)
                        },
                    ) {
                        Text("Готово", color = CourierColors.info, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/**
 * Vertical snapping list that shows five rows, treats the centre row as selected, and reports
 * scroll-driven selection changes to the caller.
 */
@Composable
private fun WheelColumn(
    list: List<String>,
    selectedIndex: Int,
    onChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    val itemHeight = 42.dp
    // Scroll offsets arrive in pixels, so the row height is converted once for the half-row
    // threshold.
    val itemHeightPx = with(density) { itemHeight.toPx() }

    // With two rows of top padding, the first visible item sits in the centre band, so starting
    // there shows the current selection in the middle.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = selectedIndex.coerceIn(0, (list.size - 1).coerceAtLeast(0)),
    )
    val flingBehavior = rememberSnapFlingBehavior(lazyListState = listState)
    // The collector below runs for the lifetime of listState, so it reads the latest selectedIndex
    // through this holder instead of the value captured when it started.
    val currentSelectedIndex by rememberUpdatedState(selectedIndex)

    LaunchedEffect(listState) {
        // Emits on every scroll change; with 42.dp at density 2 (84 px), index 3 at offset 50
        // exceeds 42 and selects 4.
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
            .collect { (index, offset) ->
                // Если верхний элемент прокручен больше чем наполовину, выбран следующий.
                val snapIndex = (index + if (offset > itemHeightPx / 2) 1 else 0).coerceIn(0, list.lastIndex)
                // Skipping equal values avoids calling onChange on every scroll frame.
                if (snapIndex != currentSelectedIndex) onChange(snapIndex)
            }
    }

    // Five rows tall: the selected row plus two on each side.
    Box(
        modifier = modifier.height(itemHeight * 5),
        contentAlignment = Alignment.Center,
    ) {
        // Drawn before the list, so the highlight band sits behind the centred row.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 2.dp)
                .height(itemHeight)
                .background(
                    color = CourierColors.infoContainer,
                    shape = RoundedCornerShape(10.dp),
                ),
        )
        LazyColumn(
            state = listState,
            contentPadding = PaddingValues(vertical = itemHeight * 2),
            flingBehavior = flingBehavior,
        ) {
            itemsIndexed(list) { idx, label ->
                Box(
                    modifier = Modifier
                        .height(itemHeight)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = label,
                        color = if (idx == selectedIndex) CourierColors.info else CourierColors.textSecondary,
                        fontSize = if (idx == selectedIndex) 17.sp else 15.sp,
                        fontWeight = if (idx == selectedIndex) FontWeight.Bold else FontWeight.Normal,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}
