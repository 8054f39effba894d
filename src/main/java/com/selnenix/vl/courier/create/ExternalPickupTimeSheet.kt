/*
 * Shows a modal bottom sheet where the user picks a pickup or readiness time for today, in the
 * timezone taken from the wizard state's conditions. The sheet records the server date at first
 * opening and reads a four-digit exact time, which can be typed or filled by a quick preset
 * button. Those two values are combined into an ISO instant, and Apply is enabled only when that
 * instant passes permitsPickedTime. Apply closes the sheet through onDismiss before handing the
 * instant to onApply, and onRefresh is offered when the price schedule is not current.
 */
package com.selnenix.vl.courier.create

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.selnenix.vl.courier.components.CourierColors
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExternalPickupTimeSheet(
    state: ExternalOrderWizardState,
    onApply: (String) -> Unit,
    onDismiss: () -> Unit,
    onRefresh: () -> Unit,
) {
    // Without conditions there is no timezone or lead time to work with, so nothing is drawn at
    // all.
    val conditions = state.conditions ?: return
    val zoneId = ZoneId.of(conditions.timezone)
    // The server's current date in the conditions' zone. It is null while serverNow is unknown.
    val openedToday = state.serverNow?.let { serverNow ->
        externalPickupInstant(serverNow).atZone(zoneId).toLocalDate()
    }
    // Saved once, when the server date is first known, so it keeps the date when the sheet opened even if
    // openedToday later moves on. For example, if the sheet opens late in the evening and
    // serverNow then passes midnight in the zone, this stays on the old date.
    val selectedDateText = rememberSaveable {
        mutableStateOf(openedToday?.toString())
    }
    LaunchedEffect(openedToday) {
        if (selectedDateText.value == null && openedToday != null) {
            selectedDateText.value = openedToday.toString()
        }
    }
    // Starts from an already scheduled time as HHmm digits, for example 14:05 becomes "1405". It
    // is empty when nothing is scheduled.
    val exactTime = rememberSaveable {
        mutableStateOf(
            state.scheduledFor?.let { scheduledFor ->
                externalPickupInstant(scheduledFor).atZone(zoneId).format(DateTimeFormatter.ofPattern("HHmm"))
            }.orEmpty(),
        )
    }
    val selectedDate = selectedDateText.value?.let(LocalDate::parse) ?: openedToday
    // Becomes false once the server date no longer matches the opening date, which hides the
    // presets and blocks Apply.
    val dateValid = openedToday == selectedDate
    val instant = selectedDate?.let {
        externalExactPickupIso(exactTime.value, it, conditions.timezone)
    }
    // All three must hold, so a valid-looking time is still rejected while a refresh is running or
    // after the day has changed.
    val canApply = dateValid && !state.busy && state.permitsPickedTime(instant)

    // Apply's lambda calls these wrappers so it always reaches the latest callbacks passed in, not
    // the ones captured at first composition.
    val currentOnApply by rememberUpdatedState(onApply)
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = CourierColors.cardBackground,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = if (conditions.courierFirst) "Время забора" else "Время готовности",
                style = MaterialTheme.typography.titleLarge,
            )
            Text(externalTodayLabel(state.serverNow, conditions.timezone))

            if (!dateValid) {
                Text("Дата изменилась. Закройте панель и укажите время на сегодня")
            }

            // With courierFirst, the first preset is the configured minimum lead. distinct drops a
            // duplicate and sorted orders the list. For example, a lead of 30 gives 30, 60 and 90,
            // and a lead of 60 gives just 60 and 90.
            val presets = listOf(
                if (conditions.courierFirst) conditions.minLeadMinutes.toLong() else 40L,
                60L,
                90L,
            ).distinct().sorted()
            if (dateValid) {
                presets.forEach { minutes ->
                    val label = when (minutes) {
                        60L -> "Через 1 час"
                        90L -> "Через 1,5 часа"
                        else -> "Через $minutes мин"
                    }
                    // A preset with no instant from externalQuickPickup gets no button.
                    val quickInstant = externalQuickPickup(state, minutes) ?: return@forEach
                    // A preset only fills the exact-time field. The chosen time then goes through
                    // the same validation as a typed one.
                    OutlinedButton(
                        onClick = {
                            exactTime.value = Instant.parse(quickInstant).atZone(zoneId)
                                .format(DateTimeFormatter.ofPattern("HHmm"))
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("external-quick-$minutes"),
                        enabled = !state.busy,
                    ) {
                        Text("$label · ${Instant.parse(quickInstant).atZone(zoneId).format(DateTimeFormatter.ofPattern("HH:mm"))}")
                    }
                }
            }

            // Non-digits are stripped, so pasting "12:30" stores "1230". Any edit that leaves more
            // than four digits is ignored and keeps the previous value.
            OutlinedTextField(
                value = exactTime.value,
                onValueChange = { value ->
                    // Keep only digits, at most HHmm
                    val digits = value.filter { it in '0'..'9' }
                    if (digits.length <= 4) {
                        exactTime.value = digits
                    }
                },
                label = { Text("Точное время") },
                placeholder = { Text("ЧЧММ") },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("external-exact-time"),
                isError = exactTime.value.isNotEmpty() && !canApply && !state.busy,
                visualTransformation = ClockInputTransformation,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )

            if (!conditions.courierFirst) {
                Text(
                    "Укажите точную минуту, сообщённую рестораном",
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            when {
                // The branches are checked in order, so a running refresh hides every other
                // message, and a day without same-day pickup hides the refresh prompt.
                state.busy -> Text("Обновляем доступное время…")
                state.priceSchedule?.reason == "NO_SAME_DAY_PICKUP" -> Text(
                    "На сегодня оформление доставки из этого ресторана недоступно",
                )
                !state.priceScheduleIsCurrent -> {
                    Text(state.notice ?: "Доступное время нужно обновить")
                    TextButton(onClick = onRefresh) { Text("Обновить") }
                }
                exactTime.value.isNotEmpty() && !canApply ->
                    Text("Это время недоступно. Укажите время в сегодняшнем интервале доставки")
            }

            // Apply dismisses first. It then passes the instant only when a date was selected,
            // because the instant is null without one.
            ExternalTimeActions(
                canApply = canApply,
                onDismiss = onDismiss,
                onApply = {
                    currentOnDismiss()
                    if (instant != null) currentOnApply(instant)
                },
            )
        }
    }
}

/**
 * Lays out Cancel and Apply either side by side at equal widths or stacked at full width,
 * depending on the available width and the user's font scale.
 */
@Composable
private fun ExternalTimeActions(
    canApply: Boolean,
    onDismiss: () -> Unit,
    onApply: () -> Unit,
) {
    // A font scale above 1.15 always forces the stacked layout. For example, a 320dp-wide sheet at
    // scale 1.3 stacks the buttons, while the same sheet at scale 1.0 puts them in a row.
    val compactButtons = LocalDensity.current.fontScale > 1.15f
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Buttons side by side only when there is enough width and the font is not enlarged
        val horizontal = maxWidth >= 300.dp && !compactButtons
        if (horizontal) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(onClick = onDismiss, modifier = Modifier.weight(1f)) {
                    Text("Отмена")
                }
                Button(
                    onClick = onApply,
                    modifier = Modifier.weight(1f).testTag("external-time-apply"),
                    enabled = canApply,
                ) {
                    Text("Применить")
                }
            }
        } else {
            // In the stacked layout Apply comes first so it stays on top. Both layouts use the
            // same test tag, so tests find Apply in either one.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Button(
                    onClick = onApply,
                    modifier = Modifier.fillMaxWidth().testTag("external-time-apply"),
                    enabled = canApply,
                ) {
                    Text("Применить")
                }
                TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
                    Text("Отмена")
                }
            }
        }
    }
}
