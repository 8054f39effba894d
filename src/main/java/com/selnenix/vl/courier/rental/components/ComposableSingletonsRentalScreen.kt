/*
 * Fixed Russian-language captions for the rental screen, each a parameterless composable that
 * emits a single Text or hands its string to SectionTitle or EmptyHint. The receiver scopes decide
 * where each can be called: RowScope ones only inside row-based content such as button slots,
 * LazyItemScope ones only inside lazy list items, and receiver-less ones from any composable.
 */
package com.selnenix.vl.courier.rental.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.selnenix.vl.courier.components.CourierColors

/**
 * Has no receiver, unlike the button labels, so it can be called from any composable context and
 * not only inside a row.
 */
@Composable
internal fun CancelBookingQuestion() {
    Text("Отменить бронь?")
}

@Composable
internal fun RowScope.CancelTextButtonLabel() {
    Text("Отменить бронь", color = CourierColors.error)
}

@Composable
internal fun RowScope.BackLabel() {
    Text("Назад")
}

@Composable
internal fun RowScope.RetryLabel() {
    Text("Повторить")
}

@Composable
internal fun LazyItemScope.CurrentRentalTitle() {
    SectionTitle("Текущая аренда")
}

@Composable
internal fun LazyItemScope.MyBookingsTitle() {
    SectionTitle("Мои брони")
}

@Composable
internal fun LazyItemScope.NoAvailableUnitsHint() {
    EmptyHint("Свободных единиц сейчас нет")
}

@Composable
internal fun LazyItemScope.RentalHistoryTitle() {
    SectionTitle("История аренд")
}

@Composable
internal fun AllLabel() {
    Text("Все")
}

@Composable
internal fun RowScope.TakeLabel() {
    Text("Взять", fontWeight = FontWeight.SemiBold)
}

/**
 * Uses the same CourierColors.error tint as CancelTextButtonLabel, while the take and finish
 * labels use SemiBold weight instead of a colour.
 */
@Composable
internal fun RowScope.CancelLabel() {
    Text("Отменить", color = CourierColors.error)
}

@Composable
internal fun RowScope.FinishAndReturnLabel() {
    Text("Завершить и вернуть", fontWeight = FontWeight.SemiBold)
}
