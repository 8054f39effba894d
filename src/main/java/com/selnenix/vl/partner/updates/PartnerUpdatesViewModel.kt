/*
 * Loads a user's partner updates and publishes them as one observable state for the screen. The
 * factory builds the model with the user id, since the constructor needs a value that a default
 * factory would not pass. Each load() call checks the id, cancels any earlier load, then on the IO
 * dispatcher marks loading, calls the API and writes either the returned list or an error into the
 * shared state flow.
 */
package com.selnenix.vl.partner.updates

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.CourierMobileApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PartnerUpdatesViewModel(
  application: Application,
  private val userId: Int,
) : AndroidViewModel(application) {
  companion object {
    /**
     * The returned factory captures userId, so every model it creates gets the same id. The cast
     * to T is unchecked, so it returns this class whatever modelClass asks for.
     */
    fun factory(application: Application, userId: Int): ViewModelProvider.Factory =
        object : ViewModelProvider.Factory {
          @Suppress("UNCHECKED_CAST")
          override fun <T : ViewModel> create(modelClass: Class<T>): T =
              PartnerUpdatesViewModel(application, userId) as T
        }
  }

  private val _uiState = MutableStateFlow(PartnerUpdatesUiState())
  val uiState: StateFlow<PartnerUpdatesUiState> = _uiState.asStateFlow()

  private var loadJob: Job? = null

  fun load() {
    // A zero or negative id counts as no access: the error is set with no network call, and the
    // existing items are left in place.
    if (userId <= 0) {
      _uiState.update { it.copy(isLoading = false, errorMessage = "Нет доступа") }
      return
    }
    // Any earlier load is cancelled before a new one starts, so loadJob always holds the latest
    // launch.
    loadJob?.cancel()
    loadJob =
        viewModelScope.launch(Dispatchers.IO) {
          // Clearing errorMessage here hides an old error during a retry, while the current items
          // stay visible.
          _uiState.update { it.copy(isLoading = true, errorMessage = null) }
          // On failure the previous items are kept, and a general message is used when the error has none.
          runCatching {
                // An exception from the call or from reading items ends up in onFailure below.
                CourierMobileApi.fetchPartnerUpdates(userId, 50).items
              }
              .onSuccess { list ->
                _uiState.update { it.copy(isLoading = false, items = list) }
              }
              .onFailure { e ->
                _uiState.update {
                  it.copy(isLoading = false, errorMessage = e.message ?: "Ошибка загрузки")
                }
              }
        }
  }
}
