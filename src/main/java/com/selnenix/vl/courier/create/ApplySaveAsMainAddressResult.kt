/*
 * Updates uiState after an attempt to save the entered address as the main one, then sends a toast
 * event; only a successful operation switches the address to the profile.
 */
package com.selnenix.vl.courier.create

import com.selnenix.vl.auth.AuthRepository
import kotlin.Result

/**
 * Применяет результат попытки сохранить введённый адрес сценария как основной адрес заказчика.
 * Сообщение тоста зависит от исхода операции ([AuthRepository.OperationResult]).
 */
suspend fun CourierCreateViewModel.applySaveAsMainAddressResult(
    result: Result<AuthRepository.OperationResult>,
    address: String,
    lat: Double?,
    lng: Double?,
) {
    // A failed Result gives null here, so it counts as unsuccessful and the toast falls back to
    // the default text.
    val operation = result.getOrNull()
    val success = operation?.success == true
    uiState = if (success) {
        uiState.copy(
            addressFromProfile = true,
            profileAddress = address,
            profileLat = lat,
            profileLng = lng,
            isSavingMainAddress = false,
        )
    } else {
        uiState.copy(isSavingMainAddress = false)
    }
    // trySend does not suspend, so the toast is dropped if the channel cannot take it.
    _events.trySend(
        CourierCreateEvent.ShowToast(
            if (success) "Адрес сохранён как основной" else operation?.errorMessage ?: "Не удалось сохранить адрес",
        ),
    )
}
