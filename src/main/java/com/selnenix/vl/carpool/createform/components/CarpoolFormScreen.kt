/*
 * Renders the ride or request publishing form entirely from a CarpoolFormUiState and hands every
 * edit back through a callback, so the screen keeps no state of its own and the caller must feed
 * updated state back for any change to show. Anything not in RIDE mode is shown as a passenger
 * request, which changes the title, the time label, the seats label and hides promotion. The
 * compensation block shows only the types the state enables, and asks for an amount only once a
 * paid type is chosen. Publishing is blocked while the state reports a publish in progress.
 */
package com.selnenix.vl.carpool.createform.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.carpool.createform.CarpoolFormUiState
import com.selnenix.vl.carpool.createform.CompType
import com.selnenix.vl.carpool.createform.FormMode
import com.selnenix.vl.carpool.feed.components.CarpoolColors
import java.time.format.DateTimeFormatter

/** Cities offered as one tap for the destination. */
private val QUICK_CITIES = listOf("Владивосток", "Артём", "Находка", "Уссурийск")

/**
 * The form that publishes a ride (driver) or a request (passenger): route, date and time, seats,
 * comment, compensation (fuel or coffee within the server's limits) and, for rides, paid promotion
 * from the token balance.
 */
@Composable
fun CarpoolFormScreen(
    state: CarpoolFormUiState,
    onBack: () -> Unit,
    onOriginChange: (String) -> Unit,
    onDestinationChange: (String) -> Unit,
    onCommentChange: (String) -> Unit,
    onPickOrigin: (String) -> Unit,
    onPickDate: () -> Unit,
    onPickTime: () -> Unit,
    onDecreaseSeats: () -> Unit,
    onIncreaseSeats: () -> Unit,
    onCompTypeChange: (CompType) -> Unit,
    onCompAmountChange: (String) -> Unit,
    onTogglePush: () -> Unit,
    onToggleHighlight: () -> Unit,
    onPublish: () -> Unit,
) {
    // Any mode other than FormMode.RIDE takes the request wording and skips the promotion section.
    val isRide = state.mode == FormMode.RIDE
    Column(Modifier.fillMaxSize().background(CarpoolColors.screenBackground)) {
        // The gradient header stays outside the scrolling column below, so back and the title
        // remain visible while the form scrolls.
        Row(
            Modifier.fillMaxWidth()
                .background(Brush.horizontalGradient(listOf(CarpoolColors.gradientStart, CarpoolColors.gradientEnd)))
                .statusBarsPadding().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = Color.White) }
            Text(if (isRide) "Новая поездка" else "Новый запрос", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        // verticalScroll comes before padding, so the padding belongs to the scrolled content and
        // the form scrolls as one block under the fixed header.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp).navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            OutlinedTextField(value = state.from, onValueChange = onOriginChange, label = { Text("Откуда") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(value = state.to, onValueChange = onDestinationChange, label = { Text("Куда") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            // A chip shows as selected when the destination text equals its city, and tapping it
            // passes the city to onPickOrigin; which field that updates is decided by the caller.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                QUICK_CITIES.forEach { city -> FilterChip(selected = state.to == city, onClick = { onPickOrigin(city) }, label = { Text(city, fontSize = 12.sp) }) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The date reads as day, month and four-digit year with zero-padded day and month.
                OutlinedButton(onClick = onPickDate) { Text(state.date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))) }
                // Requests prefix the time with "после " so it reads as the earliest time; 9:05
                // shows as "09:05" for a ride and "после 09:05" for a request.
                OutlinedButton(onClick = onPickTime) { Text((if (isRide) "" else "после ") + state.time.format(DateTimeFormatter.ofPattern("HH:mm"))) }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(if (isRide) "Свободных мест" else "Нужно мест", modifier = Modifier.weight(1f))
                // The buttons keep the counter in 1..maxSeats: with maxSeats 4, minus is disabled
                // at 1 and plus at 4, and if maxSeats is 1 both are disabled.
                OutlinedButton(onClick = onDecreaseSeats, enabled = state.seats > 1) { Text("−") }
                Text(state.seats.toString(), fontWeight = FontWeight.Bold)
                OutlinedButton(onClick = onIncreaseSeats, enabled = state.seats < state.maxSeats) { Text("+") }
            }
            OutlinedTextField(value = state.comment, onValueChange = onCommentChange, label = { Text("Комментарий") }, modifier = Modifier.fillMaxWidth())
            Text("Компенсация", fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // "Без" is always offered; the fuel and coffee chips appear only when the state
                // enables that type.
                FilterChip(selected = state.compType == CompType.NONE, onClick = { onCompTypeChange(CompType.NONE) }, label = { Text("Без") })
                if (state.compEnabledFuel) FilterChip(selected = state.compType == CompType.FUEL, onClick = { onCompTypeChange(CompType.FUEL) }, label = { Text("⛽ Бензин") })
                if (state.compEnabledCoffee) FilterChip(selected = state.compType == CompType.COFFEE, onClick = { onCompTypeChange(CompType.COFFEE) }, label = { Text("☕ Кофе") })
            }
            // The label takes its range from the state, so compMinRub 100 and compMaxRub 500 read
            // "Сумма, ₽ (100–500)"; the number keyboard is only a hint to the input method, so
            // compAmount can still hold any text.
            if (state.compType != CompType.NONE) {
                OutlinedTextField(
                    value = state.compAmount,
                    onValueChange = onCompAmountChange,
                    label = { Text("Сумма, ₽ (${state.compMinRub}–${state.compMaxRub})") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Promotion shows only for rides and only when the state allows it; the balance is
            // shown as given.
            if (isRide && state.promoCanUse) {
                Text("Продвижение (баланс: ${state.promoBalance} токенов)", fontWeight = FontWeight.SemiBold)
                // Each option's checked and enabled flags come straight from the state; a disabled
                // option is greyed and its checkbox ignores taps.
                PromoRow("Push жителям города — ${state.promoPushPrice}", state.promoPushChecked, state.promoPushEnabled, onTogglePush)
                PromoRow("Выделить в ленте — ${state.promoHighlightPrice}", state.promoHighlightChecked, state.promoHighlightEnabled, onToggleHighlight)
                // The total line is hidden while nothing is selected, that is while promoTotal is
                // zero.
                if (state.promoTotal > 0) Text("Спишется: ${state.promoTotal} токенов", color = CarpoolColors.textSecondary)
            }
            // Disabled while a publish is running, so further taps send no second publish until
            // the state clears isPublishing.
            Button(onClick = onPublish, enabled = !state.isPublishing, modifier = Modifier.fillMaxWidth()) { Text("Опубликовать") }
        }
    }
}

/**
 * The checkbox ignores the value it is given and calls onToggle, so the caller decides the new
 * state; only the box reacts to taps, not the label.
 */
@Composable
private fun PromoRow(label: String, checked: Boolean, enabled: Boolean, onToggle: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = { onToggle() }, enabled = enabled)
        Text(label, color = if (enabled) CarpoolColors.textPrimary else CarpoolColors.textHint)
    }
}
