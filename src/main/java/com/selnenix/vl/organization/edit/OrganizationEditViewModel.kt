/*
 * Runs the organization create/edit form. init seeds the state from the values passed in, and the
 * change handlers copy each field edit into a single StateFlow. save validates the name, trims the
 * fields and sends the draft to the auth repository on the IO dispatcher. init should run before
 * save, because it sets orgId and the edit flag that chooses between update and create. Results
 * come back only through the state: saved is set on success, or error is set with isBusy cleared.
 */
package com.selnenix.vl.organization.edit

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.R
import com.selnenix.vl.auth.AuthRepository
import com.selnenix.vl.auth.AuthRepositoryImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

internal class OrganizationEditViewModel(application: Application) : AndroidViewModel(application) {

    private val authRepository: AuthRepository = AuthRepositoryImpl(application.applicationContext)

    private val _uiState = MutableStateFlow(OrganizationEditUiState())
    val uiState: StateFlow<OrganizationEditUiState> = _uiState.asStateFlow()

    private var orgId = 0

    fun init(
        isEditMode: Boolean,
        orgId: Int,
        name: String,
        inn: String,
        ogrn: String,
        address: String,
        directorFio: String,
    ) {
        // A negative id becomes 0, and edit mode needs an id above 0, so init(true, -3, ...) gives
        // create mode.
        this.orgId = orgId.coerceAtLeast(0)
        _uiState.value = OrganizationEditUiState(
            isEditMode = isEditMode && this.orgId > 0,
            name = name,
            inn = inn,
            ogrn = ogrn,
            address = address,
            directorFio = directorFio,
        )
    }

    // Editing the name also clears a previous validation error.
    fun onNameChange(value: String) = _uiState.update { it.copy(name = value, error = null) }
    /**
     * Unlike a name edit, these edits leave any error already shown in place.
     */
    fun onInnChange(value: String) = _uiState.update { it.copy(inn = value) }
    fun onOgrnChange(value: String) = _uiState.update { it.copy(ogrn = value) }
    fun onAddressChange(value: String) = _uiState.update { it.copy(address = value) }
    fun onDirectorChange(value: String) = _uiState.update { it.copy(directorFio = value) }

    fun save() {
        val state = _uiState.value
        // Repeat taps do nothing while a request is running, because isBusy is set before the
        // coroutine starts.
        if (state.isBusy) return

        if (state.name.isBlank()) {
            _uiState.update { it.copy(error = getString(R.string.profile_organizations_validation_name)) }
            return
        }

        val draft = AuthRepository.OrganizationDraft(
            name = state.name.trim(),
            inn = state.inn.trim(),
            ogrn = state.ogrn.trim(),
            address = state.address.trim(),
            directorFio = state.directorFio.trim(),
        )

        _uiState.update { it.copy(error = null, isBusy = true) }
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                // This uses the state read when save was called, so the edit flag set by init
                // decides between update and create.
                if (state.isEditMode) {
                    authRepository.updateOrganization(orgId, draft)
                } else {
                    authRepository.createOrganization(draft)
                }
            }
            if (result.success) {
                _uiState.update { it.copy(isBusy = false, saved = true) }
            } else {
                // If the result has no error message, the generic network error string is shown
                // instead.
                _uiState.update {
                    it.copy(
                        isBusy = false,
                        error = result.errorMessage ?: getString(R.string.profile_network_error),
                    )
                }
            }
        }
    }

    private fun getString(resId: Int): String =
        getApplication<Application>().getString(resId)
}
