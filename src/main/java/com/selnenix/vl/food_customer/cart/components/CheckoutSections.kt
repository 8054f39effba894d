package com.selnenix.vl.food_customer.cart.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selnenix.vl.food_customer.cart.FoodCustomerCartUiState
import com.selnenix.vl.food_customer.shared.FoodChoiceChip
import com.selnenix.vl.food_customer.shared.FoodColors
import java.time.format.DateTimeFormatter

/** «Как можно скорее» или к сроку; для срока — кнопки выбора даты и времени. */
@Composable
fun ScheduleSection(
    content: FoodCustomerCartUiState.Content,
    asapEtaLabel: String,
    onSetScheduled: (Boolean) -> Unit,
    onPickDate: () -> Unit,
    onPickTime: () -> Unit,
) {
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FoodChoiceChip(text = "Как можно скорее", selected = !content.isScheduled, onClick = { onSetScheduled(false) })
            FoodChoiceChip(text = "Ко времени", selected = content.isScheduled, onClick = { onSetScheduled(true) })
        }
        if (!content.isScheduled) {
            Text("Ориентировочно $asapEtaLabel", color = FoodColors.textSecondary, style = MaterialTheme.typography.bodySmall)
        } else {
            Row {
                TextButton(onClick = onPickDate) { Text(content.scheduledDate?.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) ?: "Выбрать дату") }
                TextButton(onClick = onPickTime) { Text(content.scheduledTime?.format(TIME_FMT) ?: "Выбрать время") }
            }
        }
    }
}

/** Имя и телефон получателя строками под заголовком раздела. */
@Composable
fun RecipientSummaryLines(name: String?, phone: String?) {
    Column {
        name?.let { Text(it, color = FoodColors.textSecondary, style = MaterialTheme.typography.bodySmall) }
        phone?.let { Text(it, color = FoodColors.textSecondary, style = MaterialTheme.typography.bodySmall) }
    }
}

/** Получатель берётся из профиля; изменить его можно только в профиле. */
@Composable
fun RecipientSection(content: FoodCustomerCartUiState.Content, onOpenProfile: () -> Unit) {
    Column(Modifier.padding(horizontal = 16.dp)) {
        Text(content.recipientName ?: "Имя не указано", color = FoodColors.textPrimary)
        Text(content.recipientPhone ?: "Телефон не указан", color = FoodColors.textPrimary)
        TextButton(onClick = onOpenProfile, content = RecipientSectionSingletons.RecipientActionLambda)
    }
}

@Composable
fun RetryQuoteLabel() = Text("Повторить расчёт")

