/*
 * The profile's editing sheets: one form per ProfileBottomSheetState, each saving through the
 * view model and showing the error it reports.
 */
package com.selnenix.vl.profile.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.selnenix.vl.profile.ProfileBottomSheetState
import com.selnenix.vl.profile.ProfileViewModel

@Composable
fun ActiveBottomSheet(
    state: ProfileBottomSheetState,
    model: ProfileViewModel,
    busy: Boolean,
    onDismiss: () -> Unit,
    onBack: () -> Unit,
) {
    when (state) {
        is ProfileBottomSheetState.DeliveryAddress -> DeliveryAddressBottomSheet(
            delivery = state,
            isSaving = busy,
            onSave = { apartment, entrance, floor, intercom, comment, type, onError ->
                model.saveDeliveryLocation(state.address, state.lat, state.lng, apartment, entrance, floor, intercom, comment, type, onError)
            },
            onDismiss = onDismiss,
        )
        is ProfileBottomSheetState.Captcha -> FormSheet(
            title = "Проверка",
            labels = listOf(state.prompt),
            initial = listOf(""),
            busy = busy,
            onDismiss = onDismiss,
            note = state.message,
        ) { values, _ -> model.onLoginCaptchaAnswer(values[0]) }
        is ProfileBottomSheetState.Contacts -> FormSheet(
            title = "Контактные данные",
            labels = listOf("Телефон", "Email"),
            initial = listOf(state.profile.phone, state.profile.email),
            busy = busy,
            onDismiss = onDismiss,
        ) { v, onError -> model.saveContacts(v[0], v[1], onError) }
        is ProfileBottomSheetState.Passport -> FormSheet(
            title = "Паспорт",
            labels = listOf("Серия", "Номер", "Кем выдан", "Дата выдачи (ГГГГ-ММ-ДД)", "Код подразделения"),
            initial = with(state.profile) { listOf(passportSeries, passportNumber, passportIssuer, passportIssueDate, passportCode) },
            busy = busy,
            onDismiss = onDismiss,
        ) { v, onError -> model.savePassport(v[0], v[1], v[2], v[3], v[4], onError) }
        is ProfileBottomSheetState.Address -> FormSheet(
            title = "Адрес регистрации",
            labels = listOf("Регион", "Город", "Улица", "Дом", "Квартира"),
            initial = with(state.profile) { listOf(region, city, street, house, flat) },
            busy = busy,
            onDismiss = onDismiss,
        ) { v, onError -> model.saveAddress(v[0], v[1], v[2], v[3], v[4], onError) }
        ProfileBottomSheetState.Password -> FormSheet(
            title = "Смена пароля",
            labels = listOf("Текущий пароль", "Новый пароль", "Повторите пароль"),
            initial = listOf("", "", ""),
            busy = busy,
            onDismiss = onDismiss,
            secret = true,
        ) { v, onError -> model.savePassword(v[0], v[1], v[2], onError) }
        ProfileBottomSheetState.DeleteAvatar, ProfileBottomSheetState.None -> Unit
    }
}

/** A sheet of labelled text fields with a save button; the error from onSave shows under the fields. */
@Composable
private fun FormSheet(
    title: String,
    labels: List<String>,
    initial: List<String>,
    busy: Boolean,
    onDismiss: () -> Unit,
    note: String? = null,
    secret: Boolean = false,
    onSave: (List<String>, (String) -> Unit) -> Unit,
) {
    val values = remember(labels) { initial.map { mutableStateOf(it) } }
    var error by remember { mutableStateOf<String?>(null) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            if (note != null) Text(note, color = ProfileColors.textSecondary)
            labels.forEachIndexed { i, label ->
                OutlinedTextField(
                    value = values[i].value,
                    onValueChange = { values[i].value = it; error = null },
                    label = { Text(label) },
                    singleLine = true,
                    visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            error?.let { Text(it, color = ProfileColors.error) }
            Button(onClick = { onSave(values.map { it.value }) { error = it } }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                Text("Сохранить")
            }
        }
    }
}
