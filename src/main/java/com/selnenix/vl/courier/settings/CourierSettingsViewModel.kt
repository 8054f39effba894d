/*
 * Holds the state of the courier settings screen, loads the courier profile from CourierMobileApi
 * as soon as it is created, and sends edits back to the server. Setters only change local state,
 * and nothing reaches the server until one of the save or activate methods runs. Each of those
 * methods takes a snapshot of the state, sets its own busy flag and calls the API on the IO
 * dispatcher. On success, applyProfile rebuilds the state from the returned profile. On failure,
 * the method clears its flag and emits a message on events, while a failed reload sets error
 * instead.
 */
package com.selnenix.vl.courier.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.CourierMobileApi
import com.selnenix.vl.CourierProfileDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CourierSettingsViewModel(
    application: Application,
    private val userId: Int,
) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(CourierSettingsUiState())
    val uiState: StateFlow<CourierSettingsUiState> = _uiState
    /**
     * With replay at 0, a message emitted while nothing collects is lost; while a collector lags,
     * up to two messages wait, and tryEmit returns false for any more.
     */
    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 2)
    val events: SharedFlow<String> = _events.asSharedFlow()

    init {
        // Loading starts as soon as the view model is created, so the first uiState a screen
        // collects already has isLoading set.
        reload()
    }

    fun reload() {
        // Loading and the cleared error are set before the coroutine starts, so the screen shows
        // progress at once; reload has no busy guard, so repeated calls each send a request.
        _uiState.value = _uiState.value.copy(isLoading = true, error = null)
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    CourierMobileApi.fetchProfile(userId)
                }
            }
                .onSuccess { profile ->
                    if (profile == null) {
                        _uiState.value = _uiState.value.copy(
                            isLoading = false,
                            error = "Профиль курьера не найден",
                        )
                    } else {
                        // After a load, the selection always follows the type the server reports.
                        applyProfile(profile, resetSelectedType = true)
                    }
                }
                .onFailure { throwable ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = throwable.message ?: "Не удалось загрузить настройки",
                    )
                }
        }
    }

    fun setSbpPhone(value: String) {
        _uiState.value = _uiState.value.copy(sbpPhone = value)
    }

    fun setSbpBankName(value: String) {
        _uiState.value = _uiState.value.copy(sbpBankName = value)
    }

    fun setBicycleModel(value: String) {
        _uiState.value = _uiState.value.copy(bicycleModel = value)
    }

    fun setCarBrand(value: String) {
        _uiState.value = _uiState.value.copy(carBrand = value)
    }

    fun setCarModel(value: String) {
        _uiState.value = _uiState.value.copy(carModel = value)
    }

    fun setCarLicensePlate(value: String) {
        _uiState.value = _uiState.value.copy(
            carLicensePlate = value.uppercase(),
        )
    }

    fun selectCourierType(value: String) {
        _uiState.value = _uiState.value.copy(selectedCourierType = value)
    }

    fun saveSbp() {
        // The snapshot fixes the values sent, so edits typed during the request are replaced by
        // the server's values when it succeeds.
        val current = _uiState.value
        // A second tap while a save is running is ignored rather than sending the request twice.
        if (current.isSavingSbp) return
        _uiState.value = current.copy(isSavingSbp = true)
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    CourierMobileApi.updateSbpSettings(
                        userId = userId,
                        sbpPhone = current.sbpPhone,
                        sbpBankName = current.sbpBankName,
                    )
                }
            }.onSuccess { profile ->
                applyProfile(profile, resetSelectedType = false)
                _events.tryEmit("Реквизиты СБП сохранены")
            }.onFailure { throwable ->
                _uiState.value = _uiState.value.copy(isSavingSbp = false)
                _events.tryEmit(throwable.message ?: "Не удалось сохранить реквизиты")
            }
        }
    }

    fun setUrgentOfflinePushEnabled(enabled: Boolean) {
        val current = _uiState.value
        // The switch moves at once, before the server answers; a tap that matches the current
        // value, or comes while a save is running, does nothing.
        if (current.isSavingNotifications || current.urgentOfflinePushEnabled == enabled) return
        _uiState.value = current.copy(
            isSavingNotifications = true,
            urgentOfflinePushEnabled = enabled,
        )
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    CourierMobileApi.updateNotificationSettings(userId, enabled)
                }
            }.onSuccess { profile ->
                applyProfile(profile, resetSelectedType = false)
                // The message comes from the requested value, not from the returned profile.
                _events.tryEmit(
                    if (enabled) "Приглашения включены" else "Приглашения отключены",
                )
            }.onFailure { throwable ->
                // Roll the switch back to the value it had before the request
                _uiState.value = _uiState.value.copy(
                    urgentOfflinePushEnabled = current.urgentOfflinePushEnabled,
                    isSavingNotifications = false,
                )
                _events.tryEmit(throwable.message ?: "Не удалось сохранить настройку")
            }
        }
    }

    fun saveTransport() {
        val current = _uiState.value
        // Same guard as saveSbp, with a separate flag, so transport and SBP saves can run at the
        // same time.
        if (current.isSavingTransport) return
        _uiState.value = current.copy(isSavingTransport = true)
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    CourierMobileApi.updateTransportSettings(
                        userId = userId,
                        bicycleModel = current.bicycleModel,
                        carBrand = current.carBrand,
                        carModel = current.carModel,
                        carLicensePlate = current.carLicensePlate,
                    )
                }
            }.onSuccess { profile ->
                applyProfile(profile, resetSelectedType = false)
                _events.tryEmit("Данные транспорта сохранены")
            }.onFailure { throwable ->
                _uiState.value = _uiState.value.copy(isSavingTransport = false)
                _events.tryEmit(throwable.message ?: "Не удалось сохранить транспорт")
            }
        }
    }

    fun activateSelectedType() {
        val current = _uiState.value
        // Nothing is selected before the profile loads, so the call does nothing then.
        val selectedType = current.selectedCourierType ?: return
        // A missing profile or an unknown type gives a null option, which is reported the same way
        // as a type the server does not allow.
        val option = current.profile?.courierTypeOptions?.firstOrNull { it.type == selectedType }
        if (option == null || !option.allowed) {
            _events.tryEmit("Этот тип должен разрешить администратор")
            return
        }
        // A type that is allowed but not ready needs saved transport data before it can be
        // activated.
        if (!option.ready) {
            _events.tryEmit("Сначала заполните и сохраните данные транспорта")
            return
        }
        // These checks come after the messages, so activating the type that is already active does
        // nothing and shows no message.
        if (option.active || current.isChangingType) return
        _uiState.value = current.copy(isChangingType = true)
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    CourierMobileApi.changeCourierType(userId, selectedType)
                }
            }.onSuccess { profile ->
                applyProfile(profile, resetSelectedType = true)
                _events.tryEmit("Тип курьера изменён")
            }.onFailure { throwable ->
                _uiState.value = _uiState.value.copy(isChangingType = false)
                _events.tryEmit(throwable.message ?: "Не удалось изменить тип")
            }
        }
    }

    /**
     * Any successful response replaces every editable field with the server's values and clears
     * all four busy flags and the error, including the flags of other requests that are still
     * running.
     */
    private fun applyProfile(profile: CourierProfileDto, resetSelectedType: Boolean) {
        val current = _uiState.value
        _uiState.value = current.copy(
            isLoading = false,
            profile = profile,
            sbpPhone = profile.sbpPhone.orEmpty(),
            sbpBankName = profile.sbpBankName.orEmpty(),
            selectedCourierType = if (resetSelectedType) {
                profile.courierType
            } else {
                // This keeps a pending choice across saves. For example, if the user selects "car"
                // while the profile says "bicycle", a transport save leaves "car" selected so it
                // can still be activated.
                current.selectedCourierType ?: profile.courierType
            },
            bicycleModel = profile.bicycleModel.orEmpty(),
            carBrand = profile.carBrand.orEmpty(),
            carModel = profile.carModel.orEmpty(),
            carLicensePlate = profile.carLicensePlate.orEmpty(),
            urgentOfflinePushEnabled = profile.urgentOfflinePushEnabled,
            isSavingSbp = false,
            isSavingTransport = false,
            isChangingType = false,
            isSavingNotifications = false,
            error = null,
        )
    }

    /**
     * The factory exists because the view model takes userId in its constructor, which the default
     * factory cannot supply.
     */
    class Factory(
        private val application: Application,
        private val userId: Int,
    ) : ViewModelProvider.Factory {
        /**
         * modelClass is ignored, so the factory always builds this view model, whatever class is
         * requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            CourierSettingsViewModel(application, userId) as T
    }
}
