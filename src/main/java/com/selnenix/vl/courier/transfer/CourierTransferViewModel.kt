/*
 * Runs a screen's transfer of one courier request to another courier, exposing a state flow for
 * the UI and a channel of one-shot events. load fetches transfer candidates and the XP penalty,
 * and submit re-checks the job, calls the transfer API and records the confirmed result. Each
 * network step runs on the IO dispatcher and goes through the offline repository, whose valid()
 * check gates every state update after a call returns. Factory supplies the user, request and
 * initial penalty ids.
 */
package com.selnenix.vl.courier.transfer

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.CourierErrorUi
import com.selnenix.vl.CourierMobileApi
import com.selnenix.vl.CourierTransferCandidateDto
import com.selnenix.vl.R
import com.selnenix.vl.courier.offline.CourierOfflineRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CourierTransferViewModel(application: Application, private val userId: Int, private val requestId: Int, initialXpPenalty: Int) : AndroidViewModel(application) {
    /**
     * The caller-supplied penalty is shown until load replaces it with the server's
     * transferXpPenalty.
     */
    private val _uiState = MutableStateFlow(CourierTransferUiState(xpPenalty = initialXpPenalty))
    val uiState = _uiState.asStateFlow()
    /**
     * The buffered channel read via receiveAsFlow delivers each toast or navigation event to a
     * single collector once.
     */
    private val _events = Channel<TransferEvent>(Channel.BUFFERED)
    val events = _events.receiveAsFlow()
    private val offline = CourierOfflineRepository(application, userId)

    fun load() {
        _uiState.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            // ensureOnline runs before the fetch, so a failure in either lands in onFailure as a
            // UI error message.
            runCatching { withContext(Dispatchers.IO) { offline.ensureOnline(); CourierMobileApi.fetchTransferCandidates(userId, requestId) } }
                .onSuccess { dto -> if (offline.valid()) _uiState.update { it.copy(isLoading = false, candidates = dto.items, xpPenalty = dto.transferXpPenalty, error = null) } }
                .onFailure { error -> _uiState.update { it.copy(isLoading = false, error = CourierErrorUi.message(app(), error)) } }
        }
    }

    fun submit(candidate: CourierTransferCandidateDto) {
        // This blocks a second transfer while one is in flight; isSubmitting is cleared only in
        // the callbacks below.
        if (_uiState.value.isSubmitting) return
        if (!offline.valid() || !offline.connection.value.available) { _uiState.update { it.copy(error = "Передача заявки требует соединения и подтверждения сервера.") }; return }
        _uiState.update { it.copy(isSubmitting = true) }
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) {
                val initial = offline.fetchJob(requestId)
                // The freshly fetched job must still be accepted by this user and transferable,
                // otherwise the attempt aborts before any transfer call.
                if (!offline.valid() || initial == null || initial.acceptedCourierUserId != userId || !initial.canTransfer) error("Состояние заявки изменилось. Вернитесь в заявку и проверьте её актуальный статус.")
                offline.reconciled(requestId)
                // Marking the request uncertain before the API call lets onFailure tell a lost
                // response apart from other errors.
                offline.markUncertain(requestId)
                val response = CourierMobileApi.transferJob(userId, requestId, candidate.userId)
                // A reply for a different id or with a blank status is treated as unconfirmed and
                // fails.
                if (response.id != requestId || response.status.isBlank()) error("Ответ не подтверждает передачу. Проверьте состояние заявки.")
                offline.recordConfirmed(response)
            } }
                .onSuccess { if(offline.valid()) { _uiState.update { it.copy(isSubmitting = false) }; _events.send(TransferEvent.ShowToast(getString(R.string.courier_transfer_sent))); _events.send(TransferEvent.NavigateToJob) } }
                .onFailure { error -> if(offline.valid()) { val message = if(offline.uncertain(requestId)) "Ответ сервера не получен. Перед повтором будет проверено состояние заявки." else CourierErrorUi.message(app(), error); _uiState.update { it.copy(error = message, isSubmitting = false) }; _events.send(TransferEvent.ShowToast(message)) } }
        }
    }

    private fun app(): Application = getApplication()

    private fun getString(resId: Int): String = app().getString(resId)

    sealed interface TransferEvent { data class ShowToast(val message: String) : TransferEvent; data object NavigateToJob : TransferEvent }
    /**
     * The cast is unchecked, and create builds this view model whatever modelClass is requested.
     */
    class Factory(private val application: Application, private val userId: Int, private val requestId: Int, private val initialXpPenalty: Int) : ViewModelProvider.Factory { override fun <T : ViewModel> create(modelClass: Class<T>): T = CourierTransferViewModel(application, userId, requestId, initialXpPenalty) as T }

}
