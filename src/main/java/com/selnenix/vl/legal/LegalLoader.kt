/*
 * Runs a subclass's fetch on the IO dispatcher and publishes Loading, then Content or Error,
 * through one state flow.
 */
package com.selnenix.vl.legal

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.LegalDocumentsUnavailableException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

abstract class LegalLoader<T> : ViewModel() {
    private val mutableState = MutableStateFlow<LegalLoadState<T>>(LegalLoadState.Loading)
    val state: StateFlow<LegalLoadState<T>> = mutableState.asStateFlow()
    /**
     * Cancelling the previous job stops an older fetch from overwriting a newer result.
     */
    fun reload() { request?.cancel(); mutableState.value = LegalLoadState.Loading; request = viewModelScope.launch {
        // Cancellation is rethrown so it is not shown as an error.
        try { mutableState.value = LegalLoadState.Content(withContext(Dispatchers.IO) { fetch() }) } catch (error: CancellationException) { throw error } catch (error: Exception) {
            // Only these two exceptions show their own text, which is empty if null; all others,
            // including the type-mismatch error, get a generic connection message.
            val message = if (error is LegalDocumentsUnavailableException || error is LegalVersionChangedException) error.message.orEmpty() else "Не удалось загрузить документы. Проверьте подключение и повторите попытку."
            mutableState.value = LegalLoadState.Error(message)
        }
    } }
    private var request: Job? = null
    protected abstract fun fetch(): T
}
