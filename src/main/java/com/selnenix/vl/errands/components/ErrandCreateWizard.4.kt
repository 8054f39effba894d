package com.selnenix.vl.errands.components

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.selnenix.vl.AddressMapPickerActivity
import com.selnenix.vl.courier.components.CourierInfoBanner
import com.selnenix.vl.errands.ErrandDraft
import com.selnenix.vl.errands.ErrandsUiState
import com.selnenix.vl.errands.ErrandsViewModel
import com.selnenix.vl.putConfirmedPickerPoint

// Content of a pickup/drop-off point card: title row, address picker, instructions
// and, when contacts are shown, the contact name and phone inputs.
@Composable
private fun ColumnScope.ErrandPointCard(
    title: String,
    hint: String?,
    address: String,
    latitude: Double,
    longitude: Double,
    isPickup: Boolean,
    showContact: Boolean,
    labelInstructions: String,
    state: ErrandsUiState,
    draft: ErrandDraft,
    model: ErrandsViewModel,
    mapLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    ctx: Context,
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, fontWeight = FontWeight.Bold, color = ErrandsColors.textPrimary, modifier = Modifier.weight(1f))
        // The profile fill button appears only when contact fields are shown, since it fills this
        // point's side.
        if (showContact) {
            androidx.compose.material3.TextButton(onClick = { model.fillFromProfile(isPickup) }) { Text("Из профиля") }
        }
    }
    if (hint != null) {
        Text(hint, style = MaterialTheme.typography.bodySmall, color = ErrandsColors.textHint)
    }
    Spacer(Modifier.height(8.dp))
    // The picker gets the current address, these coordinates as a fallback, the confirmed point
    // for this side and the service-area GeoJSON. The GeoJSON is null until the config and tariff
    // are loaded.
    ErrandAddressField(
        value = address,
        onClick = {
            mapLauncher.launch(
                Intent(ctx, AddressMapPickerActivity::class.java)
                    .putExtra("address_map_picker_initial_address", address)
                    .putExtra("address_map_picker_fallback_lat", latitude)
                    .putExtra("address_map_picker_fallback_lng", longitude)
                    .putConfirmedPickerPoint(draft.pickerPoint(isPickup))
                    .putExtra("address_map_picker_zone_geojson", state.config?.tariff?.serviceAreaGeoJson)
                    .putExtra(
                        "address_map_picker_zone_hint",
                        "Поручения выполняются только внутри выделенной зоны",
                    ),
            )
        },
    )
    // Out-of-area points only get a warning here. The address field and inputs stay editable.
    if (state.isPointOutsideArea(latitude, longitude)) {
        Spacer(Modifier.height(8.dp))
        CourierInfoBanner("Адрес за пределами зоны обслуживания поручений", isWarning = true)
    }
    Spacer(Modifier.height(10.dp))
    OutlinedTextField(
        value = if (isPickup) draft.pickupInstructions else draft.dropoffInstructions,
        onValueChange = { v -> model.draft { d -> if (isPickup) d.copy(pickupInstructions = v) else d.copy(dropoffInstructions = v) } },
        label = { Text(labelInstructions) },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
    )
    if (showContact) {
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = if (isPickup) draft.pickupContactName else draft.dropoffContactName,
            onValueChange = { v -> model.draft { d -> if (isPickup) d.copy(pickupContactName = v) else d.copy(dropoffContactName = v) } },
            label = { Text("Имя контакта") },
            leadingIcon = { androidx.compose.material3.Icon(Icons.Filled.Person, null) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        Spacer(Modifier.height(8.dp))
        val contactPhone = if (isPickup) draft.pickupContactPhone else draft.dropoffContactPhone
        // Counts digits only, so spaces, brackets, dashes and a leading plus do not affect the
        // length check.
        val phoneDigits = contactPhone.filter { it.isDigit() }.length
        // Only a partly typed number is flagged: an empty field has 0 digits and shows no error.
        // Formatting characters are not counted, so "+7 (914) 12" has 6 digits and is flagged,
        // while "+7 914 123-45-67" has 11 and passes. There is no upper limit.
        val phoneError = phoneDigits > 0 && phoneDigits < 10
        OutlinedTextField(
            value = contactPhone,
            onValueChange = { v -> model.draft { d -> if (isPickup) d.copy(pickupContactPhone = v) else d.copy(dropoffContactPhone = v) } },
            label = { Text("Телефон") },
            leadingIcon = { androidx.compose.material3.Icon(Icons.Filled.Phone, null) },
            isError = phoneError,
            supportingText = if (phoneError) { { Text("Номер слишком короткий") } } else null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
    }
}
