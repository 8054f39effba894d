/*
 * Shows when the courier is scheduled to arrive, read from a FreeCourierUiState, and passes row
 * taps to the caller's time-picker callback. The same state.selectedInstant feeds two lines: an
 * absolute date and time in the service city's zone, and a relative phrase, so both describe one
 * moment. A single flag drives both tap handling and the pencil's tint, so the hint always matches
 * the behaviour.
 */
package com.selnenix.vl.food_seller.call.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.FoodDateTime
import com.selnenix.vl.food_seller.call.FreeCourierUiState
import com.selnenix.vl.food_seller.call.freeCourierArrivalRelative

/**
 * Карточка «Когда курьер приедет»: вся строка кликабельна для смены времени, если
 * состояние не занято и получатель проверен. Стиль — [FreeCourierCard]; дата и время
 * в часовом поясе города + относительное время (см. [freeCourierArrivalRelative]) + карандаш.
 */
@Composable
fun FreeCourierScheduleCard(
    state: FreeCourierUiState,
    onPickTimeClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // For example, isBusy=false with recipientChecked=true gives true; any busy state or an
    // unchecked recipient gives false.
    val canChange = !state.isBusy && state.recipientChecked
    // The caller's modifier comes first, then the padding, so the card sits 14dp in from the sides
    // and 8dp below whatever is above it.
    FreeCourierCard(
        modifier = modifier
            .padding(horizontal = 14.dp)
            .padding(top = 8.dp),
    ) {
        // Because clickable comes before padding(14.dp), the whole padded row is the tap target,
        // not just its content; with enabled=false the row ignores taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = canChange, onClick = { onPickTimeClick() })
                .padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null contentDescription makes accessibility services skip this icon, since the
            // text beside it carries the meaning.
            Icon(
                imageVector = Icons.Default.Schedule,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = FreeCourierColors.primaryBlue,
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text the remaining width, which pushes the pencil to the row's
            // end even though the arrangement is Start.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "Когда курьер приедет",
                    color = FreeCourierColors.textSecondary,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(2.dp))
                // The pattern gives day.month.year and then the time on a 24-hour clock, so it can
                // differ from the device's local time.
                Text(
                    // Дата и время в часовом поясе города сервиса.
                    text = FoodDateTime.formatInstant(
                        state.selectedInstant,
                        state.serviceCityTimezone,
                        "dd.MM.yyyy HH:mm",
                    ),
                    color = FreeCourierColors.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Only the instant is passed here, with no timezone.
                Text(
                    text = freeCourierArrivalRelative(state.selectedInstant),
                    color = FreeCourierColors.primaryBlue,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Spacer(Modifier.width(8.dp))
            val editTint = if (canChange) {
                FreeCourierColors.primaryBlue
            } else {
                FreeCourierColors.textHint
            }
            // Unlike the clock icon, the pencil has a description, so accessibility services
            // announce the edit action.
            Icon(
                imageVector = Icons.Default.Edit,
                contentDescription = "Изменить время прибытия",
                modifier = Modifier.size(20.dp),
                tint = editTint,
            )
        }
    }
}
