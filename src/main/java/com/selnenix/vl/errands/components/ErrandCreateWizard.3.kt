/*
 * Renders the form card for one route point of an errand, pickup or dropoff, and a short hint
 * shown under the route step. PointCard keeps no local state. It reads every value from
 * ErrandsUiState.draft and sends each edit back through an ErrandsViewModel setter, choosing the
 * pickup or dropoff variant by isPickup. An address can be typed, chosen from the address field's
 * suggestions, or picked on a map screen that returns its choice as intent extras. Contact,
 * package and floor fields appear only when showDetails is true.
 */
package com.selnenix.vl.errands.components

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.selnenix.vl.courier.components.CourierSectionCard
import com.selnenix.vl.errands.ErrandsUiState
import com.selnenix.vl.errands.ErrandsViewModel

/*
 * Card for the pickup or dropoff point of an errand. The map picker returns
 * the chosen address and coordinates as intent extras.
 */
@Composable
private fun PointCard(
    title: String,
    isPickup: Boolean,
    state: ErrandsUiState,
    model: ErrandsViewModel,
    note: String? = null,
    showDetails: Boolean = true,
    floorHint: String = "Подъезд, этаж, ориентир",
) {
    // Each field shows the draft value from state, so typed text appears only after the view model
    // publishes a new state.
    val draft = state.draft
    val context = LocalContext.current
    // Address, lat and lng are chosen once by isPickup, so the address field and map launch below
    // share one code path for both points.
    val address = if (isPickup) {
        draft.pickupAddress
    } else {
        draft.dropoffAddress
    }
    val lat = if (isPickup) {
        draft.pickupLat
    } else {
        draft.dropoffLat
    }
    val lng = if (isPickup) {
        draft.pickupLng
    } else {
        draft.dropoffLng
    }
    // The launcher is registered on every composition whatever isPickup is. Its callback sends the
    // map result to the pickup or dropoff setter.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        // A cancelled or non-OK result, or an OK result with no intent data, is ignored, so the
        // draft keeps its previous point.
        val data = result.data ?: return@rememberLauncherForActivityResult
        // A missing address extra becomes an empty string rather than null.
        val pickedAddress = data.getStringExtra("address_map_picker_selected_address")
            .orEmpty()
        // Missing coordinate extras default to Double.NaN and are passed to the model unchanged.
        val pickedLat = data.getDoubleExtra("address_map_picker_selected_lat", Double.NaN)
        val pickedLng = data.getDoubleExtra("address_map_picker_selected_lng", Double.NaN)
        if (isPickup) {
            model.pickup(pickedAddress, pickedLat, pickedLng)
        } else {
            model.dropoff(pickedAddress, pickedLat, pickedLng)
        }
    }
    CourierSectionCard {
        Text(title, style = MaterialTheme.typography.titleMedium)
        // The spacer sits inside the check, so a null or blank note leaves no gap under the title.
        if (!note.isNullOrBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(note, color = ErrandsColors.textHint, style = MaterialTheme.typography.bodySmall)
        }
        // Typing calls the single-argument setter with no coordinates, while picking a suggestion
        // or a map point passes coordinates too. The map screen opens at the current address and
        // coordinates, with a default address given only for pickup.
        ErrandsAddressField(
            value = address,
            onValueChange = { value ->
                if (isPickup) model.pickup(value) else model.dropoff(value)
            },
            selectedLat = lat,
            selectedLng = lng,
            onPick = { value, pickedLat, pickedLng ->
                if (isPickup) {
                    model.pickup(value, pickedLat, pickedLng)
                } else {
                    model.dropoff(value, pickedLat, pickedLng)
                }
            },
            onPickFromMap = {
                launcher.launch(
                    AddressMapPickerIntentFactory.create(
                        context = context,
                        initialAddress = address,
                        selectedLat = lat,
                        selectedLng = lng,
                        defaultAddress = if (isPickup) "Примерная, 1" else null,
                    ),
                )
            },
        )
        // With showDetails false the card shows only the title, the note and the address field.
        if (showDetails) {
            if (isPickup) {
                // The contact setter takes name and phone together, so each field sends its new
                // value along with the other field's current draft value. For example, editing the
                // name sends the phone unchanged.
                OutlinedTextField(
                    value = draft.pickupContactName,
                    onValueChange = { value -> model.pickupContact(value, draft.pickupContactPhone) },
                    label = { Text("Контактное лицо") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = draft.pickupContactPhone,
                    onValueChange = { value -> model.pickupContact(draft.pickupContactName, value) },
                    label = { Text("Телефон") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                // The package description field exists only on the pickup side and is bound
                // directly to the model's setter.
                OutlinedTextField(
                    value = draft.packageDescription,
                    onValueChange = model::packageDescription,
                    label = { Text("Что забрать") },
                    minLines = 2,
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                    modifier = Modifier.fillMaxWidth(),
                )
            } else {
                // The dropoff side has a name and phone pair like pickup's, but no package field.
                OutlinedTextField(
                    value = draft.dropoffContactName,
                    onValueChange = { value -> model.dropoffContact(value, draft.dropoffContactPhone) },
                    label = { Text("Получатель") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = draft.dropoffContactPhone,
                    onValueChange = { value -> model.dropoffContact(draft.dropoffContactName, value) },
                    label = { Text("Телефон") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Spacer(Modifier.height(8.dp))
            // The same field is used for both points; its value, setter and placeholder change with
            // isPickup and floorHint.
            OutlinedTextField(
                value = if (isPickup) draft.floor else draft.dropoffFloor,
                onValueChange = if (isPickup) model::floor else model::dropoffFloor,
                label = { Text("Этаж") },
                placeholder = { Text(floorHint) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

// Hint under the route step about the optional contact phone.
@Composable
private fun LazyItemScope.RouteStepItem(phoneOptional: Boolean) {
    // phoneOptional chooses between two hint texts, both styled as small hint text. As a
    // LazyItemScope extension, this can only be called inside a lazy list item.
    Text(
        if (phoneOptional) {
            "Телефон получателя необязателен, но без него курьер не сможет связаться на месте."
        } else {
            "Контакты необязательны, но без телефона курьер не сможет связаться на месте."
        },
        color = ErrandsColors.textHint,
        style = MaterialTheme.typography.bodySmall,
    )
}
