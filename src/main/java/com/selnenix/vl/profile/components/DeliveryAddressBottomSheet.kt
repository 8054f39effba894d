/*
 * Delivery details for a picked address (flat or private house, apartment, entrance, floor,
 * intercom, comment); the profile and food checkout both show it.
 */
package com.selnenix.vl.profile.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selnenix.vl.address.DeliveryDetails
import com.selnenix.vl.profile.ProfileBottomSheetState

@Composable
fun DeliveryAddressBottomSheet(
    delivery: ProfileBottomSheetState.DeliveryAddress,
    isSaving: Boolean,
    onSave: (String, String, String, String, String, String, (String) -> Unit) -> Unit,
    onDismiss: () -> Unit,
    validateRequiredFields: Boolean = true,
    onEditAddress: (() -> Unit)? = null,
) {
    // Details already saved are kept only when the address is the saved one.
    val p = delivery.profile.takeIf { delivery.preserveExistingDetails }
    var type by remember { mutableStateOf(DeliveryDetails.addressType(p?.deliveryAddressType)) }
    val fields = remember {
        listOf(p?.deliveryApartment, p?.deliveryEntrance, p?.deliveryFloor, p?.deliveryIntercom, p?.deliveryComment)
            .map { mutableStateOf(it.orEmpty()) }
    }
    var error by remember { mutableStateOf<String?>(null) }
    val labels = listOf("Квартира", "Подъезд", "Этаж", "Домофон", "Комментарий курьеру")
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Адрес доставки", fontWeight = FontWeight.SemiBold)
            Text(delivery.address)
            if (onEditAddress != null) TextButton(onClick = onEditAddress) { Text("Изменить адрес") }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(type == DeliveryDetails.APARTMENT, { type = DeliveryDetails.APARTMENT }, { Text("Квартира") })
                FilterChip(type == DeliveryDetails.PRIVATE_HOUSE, { type = DeliveryDetails.PRIVATE_HOUSE }, { Text("Частный дом") })
            }
            labels.forEachIndexed { i, label ->
                if (i < 3 && type == DeliveryDetails.PRIVATE_HOUSE) return@forEachIndexed
                OutlinedTextField(fields[i].value, { fields[i].value = it; error = null }, label = { Text(label) }, modifier = Modifier.fillMaxWidth())
            }
            error?.let { Text(it, color = ProfileColors.error) }
            Button(
                onClick = {
                    val v = fields.map { it.value }
                    val missing = if (validateRequiredFields) DeliveryDetails.errors(type, v[0], v[1], v[2]).values.firstOrNull() else null
                    if (missing != null) error = missing else onSave(v[0], v[1], v[2], v[3], v[4], type) { error = it }
                },
                enabled = !isSaving,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Сохранить") }
        }
    }
}
