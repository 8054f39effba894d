/*
 * Renders the delivery-detail part of a free-courier form from a FreeCourierUiState and reports
 * every edit through a separate callback, never changing state itself. The chosen address type and
 * effectiveDeliveryToDoor decide which of the apartment, entrance and floor inputs appear, while
 * the intercom and comment fields are always shown. Field errors appear only once
 * detailsValidationAttempt is above zero. Each new attempt moves focus and scroll to the first
 * errored field, through per-field requesters that are shared with the inputs' modifiers.
 * DetailInput wraps one single-line outlined field with optional error text.
 */
package com.selnenix.vl.food_seller.call.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.selnenix.vl.address.DeliveryDetailField
import com.selnenix.vl.food_seller.call.FreeCourierUiState

@Composable
fun FreeCourierDeliveryDetails(
    state: FreeCourierUiState,
    onType: (String) -> Unit,
    onApartment: (String) -> Unit,
    onEntrance: (String) -> Unit,
    onFloor: (String) -> Unit,
    onIntercom: (String) -> Unit,
    onComment: (String) -> Unit,
) {
    // Every input and chip is disabled while the state is busy, and also until the recipient has
    // been checked.
    val enabled = !state.isBusy && state.recipientChecked
    val isPrivateHouse = state.deliveryAddressType == "private_house"
    // Errors are held back until the first validation attempt. At attempt 0 the map is empty, so
    // no field turns red even if deliveryDetailErrors already has entries.
    val errors = if (state.detailsValidationAttempt > 0) state.deliveryDetailErrors else emptyMap()
    // One requester is created per DeliveryDetailField entry and kept across recompositions, so
    // getValue below always finds a key.
    val focusRequesters = remember { DeliveryDetailField.entries.associateWith { FocusRequester() } }
    val bringRequesters = remember { DeliveryDetailField.entries.associateWith { BringIntoViewRequester() } }
    // After each validation attempt, focus and scroll to the first field with an error.
    LaunchedEffect(state.detailsValidationAttempt) {
        // The effect is keyed on the attempt counter, so it reruns only when that number changes,
        // and it does nothing for the initial value 0.
        if (state.detailsValidationAttempt > 0) {
            // The target is the first key in the error map's iteration order. With no errors,
            // nothing is focused.
            val first = errors.keys.firstOrNull()
            if (first != null) {
                focusRequesters.getValue(first).requestFocus()
                // bringIntoView suspends while it scrolls, which is why this runs inside
                // LaunchedEffect.
                bringRequesters.getValue(first).bringIntoView()
            }
        }
    }
    Column(Modifier.fillMaxWidth().padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Тип адреса", color = FreeCourierColors.textSecondary, style = MaterialTheme.typography.labelMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The chip passes its raw value string to onType, and the "private_house" comparison
            // above matches against that same string.
            listOf("apartment" to "Квартира", "private_house" to "Частный дом").forEach { (value, label) ->
                FilterChip(
                    selected = state.deliveryAddressType == value,
                    onClick = { onType(value) },
                    label = { Text(label) },
                    modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                    enabled = enabled,
                )
            }
        }
        if (isPrivateHouse.not()) {
            // With door delivery, apartment and entrance split one row in half. Without it, only
            // the entrance is asked for, at full width.
            if (state.effectiveDeliveryToDoor) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    DetailInput(state.deliveryApartment, onApartment, "Квартира *", enabled, errors[DeliveryDetailField.Apartment], Modifier.weight(1f).focusRequester(focusRequesters.getValue(DeliveryDetailField.Apartment)).bringIntoViewRequester(bringRequesters.getValue(DeliveryDetailField.Apartment)))
                    DetailInput(state.deliveryEntrance, onEntrance, "Подъезд *", enabled, errors[DeliveryDetailField.Entrance], Modifier.weight(1f).focusRequester(focusRequesters.getValue(DeliveryDetailField.Entrance)).bringIntoViewRequester(bringRequesters.getValue(DeliveryDetailField.Entrance)))
                }
            } else {
                DetailInput(state.deliveryEntrance, onEntrance, "Подъезд *", enabled, errors[DeliveryDetailField.Entrance], Modifier.fillMaxWidth().focusRequester(focusRequesters.getValue(DeliveryDetailField.Entrance)).bringIntoViewRequester(bringRequesters.getValue(DeliveryDetailField.Entrance)))
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Floor is only requested for door delivery outside a private house. When it is
            // absent, the intercom field's weight lets it take the whole row.
            if (isPrivateHouse.not() && state.effectiveDeliveryToDoor) {
                DetailInput(state.deliveryFloor, onFloor, "Этаж *", enabled, errors[DeliveryDetailField.Floor], Modifier.weight(1f).focusRequester(focusRequesters.getValue(DeliveryDetailField.Floor)).bringIntoViewRequester(bringRequesters.getValue(DeliveryDetailField.Floor)))
            }
            // The intercom field gets no error and no focus requester, so validation never
            // highlights it or scrolls to it. Its label switches to a gate code for private
            // houses.
            DetailInput(
                state.deliveryIntercom,
                onIntercom,
                if (isPrivateHouse) "Код калитки" else "Домофон",
                enabled,
                null,
                Modifier.weight(1f),
            )
        }
        // The courier comment allows up to three lines and has no validation.
        OutlinedTextField(
            value = state.deliveryComment,
            onValueChange = onComment,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            label = { Text("Комментарий для курьера") },
            placeholder = { Text("Как найти дверь или что важно знать курьеру") },
            maxLines = 3,
            shape = RoundedCornerShape(10.dp),
            colors = freeCourierTextFieldColors(),
        )
    }
}

@Composable
private fun DetailInput(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    enabled: Boolean,
    error: String?,
    modifier: Modifier,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        label = { Text(label) },
        supportingText = error?.let { { Text(it) } },
        isError = error != null,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        singleLine = true,
        shape = RoundedCornerShape(10.dp),
        colors = freeCourierTextFieldColors(),
    )
}
