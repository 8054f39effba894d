/*
 * Helpers and a card for the errand creation wizard: one writes the chosen time into the view
 * model's draft, three pass fixed values to the time-card setters, and RewardCard edits the reward
 * amount. RewardCard reads the draft and tariff from ErrandsUiState, writes edits back through
 * model.draft, and asks model.rewardError whether to show an error.
 */
package com.selnenix.vl.errands.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.selnenix.vl.courier.components.CourierSectionCard
import com.selnenix.vl.errands.ErrandsUiState
import com.selnenix.vl.errands.ErrandsViewModel

/**
 * Changes only the time field of the draft through copy, leaving the other draft fields as they
 * are.
 */
private fun setTimeDraft(model: ErrandsViewModel, s: String) {
    model.draft { it.copy(time = s) }
}

@Composable
private fun timeCardText(s: String) {
    Text(s)
}

/**
 * Passes true to setTimeCardFlag for the given state.
 */
private fun openTimePicker(state: MutableState<Boolean>) {
    setTimeCardFlag(state, true)
}

/**
 * Passes the fixed marker "from" to setTimeCardText; selectToTime passes "to" the same way.
 */
private fun selectFromTime(state: MutableState<String>) {
    setTimeCardText(state, "from")
}

private fun selectToTime(state: MutableState<String>) {
    setTimeCardText(state, "to")
}

@Composable
private fun RewardCard(state: ErrandsUiState, model: ErrandsViewModel) {
    // tariff is null when the config is absent; then rewardError gets null and the hint shows no
    // minimum.
    val tariff = state.config?.tariff
    // The error is only shown once the user has typed something
    val err = model.rewardError(state.draft.rewardRubles, tariff).takeIf { state.draft.rewardRubles.isNotBlank() }
    CourierSectionCard {
        // Input keeps only digits, so typing "1 500₽" stores "1500" in the draft.
        OutlinedTextField(
            value = state.draft.rewardRubles,
            onValueChange = { model.draft { d -> d.copy(rewardRubles = it.filter(Char::isDigit)) } },
            label = { Text("Сумма, ₽") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            isError = err != null,
            supportingText = {
                Text(
                    when {
                        // An error takes priority over both hints and also switches the text
                        // colour to danger.
                        err != null -> err
                        // The minimum comes from the tariff's cents value, formatted by rub.
                        tariff != null -> "Ваш бюджет заказа (минимум ${rub(tariff.minRewardCents)})"
                        else -> "Ваш бюджет заказа"
                    },
                    color = if (err != null) ErrandsColors.danger else ErrandsColors.mutedText,
                )
            },
            leadingIcon = { Icon(Icons.Default.Payments, contentDescription = null) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
    }
}
