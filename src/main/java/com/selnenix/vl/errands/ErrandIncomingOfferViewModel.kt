/*
 * Keeps one StateFlow for an incoming errand offer, seeded with fallback texts and a countdown and
 * updated when the errand detail arrives. Construction syncs auth, then launches the detail load
 * on the IO dispatcher and a one-second countdown, both in viewModelScope so they end when the
 * model is cleared.
 */
package com.selnenix.vl.errands

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.auth.AuthRepositoryImpl
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZonedDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ErrandIncomingOfferViewModel(
    app: Application,
    errandId: Int,
    timeoutSeconds: Int,
    private val expiresAtIso: String?,
    fallbackTitle: String?,
    fallbackBody: String,
) : AndroidViewModel(app) {

    /**
     * A null or blank fallbackTitle is replaced by the built-in default, and secondsLeft is
     * computed once, here at construction.
     */
    private val _state = MutableStateFlow(
        ErrandOfferUiState(
            errandId = errandId,
            fallbackTitle = fallbackTitle?.takeIf { it.isNotBlank() } ?: "Поручение для вас",
            fallbackBody = fallbackBody,
            secondsLeft = initialSecondsLeft(timeoutSeconds),
        ),
    )
    val state: StateFlow<ErrandOfferUiState> = _state.asStateFlow()

    init {
        ErrandsApi.syncSignedAuth(AuthRepositoryImpl(app))
        loadErrand(errandId)
        startCountdown()
    }

    private fun loadErrand(errandId: Int) {
        viewModelScope.launch {
            // Any exception from the request is caught here and routed to onFailure.
            runCatching { withContext(Dispatchers.IO) { ErrandsApi.detail(errandId) } }
                .onSuccess { errand ->
                    _state.update {
                        it.copy(
                            loading = false,
                            errand = errand,
                            takenByOther = errand.status != "published",
                        )
                    }
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            loading = false,
                            error = error.message?.takeIf { msg -> msg.isNotBlank() },
                        )
                    }
                }
        }
    }

    private fun startCountdown() {
        viewModelScope.launch {
            // Stops once secondsLeft reaches zero or the scope is cancelled, and a start value of
            // zero skips the loop entirely.
            while (isActive && _state.value.secondsLeft > 0) {
                delay(1_000)
                _state.update { it.copy(secondsLeft = (it.secondsLeft - 1).coerceAtLeast(0)) }
            }
        }
    }

    private fun initialSecondsLeft(timeoutSeconds: Int): Int {
        val expiresAtMs = expiresAtIso.parseIsoToEpochMs()
        if (expiresAtMs != null) {
            // Whole seconds until expiry, truncated and clamped to 0..300, so a time 90.5 s ahead
            // gives 90 and a past time gives 0.
            return ((expiresAtMs - System.currentTimeMillis()) / 1_000L).coerceIn(0L, 300L).toInt()
        }
        // Without a parsable expiry the timeout is clamped to 15..300, so 5 becomes 15 and 1000
        // becomes 300.
        return timeoutSeconds.coerceIn(15, 300)
    }

    private fun String?.parseIsoToEpochMs(): Long? {
        val raw = this?.trim().orEmpty()
        if (raw.isBlank()) return null
        // Tries the three ISO forms in turn and returns the first that parses, while null, blank
        // or unparsable text yields null.
        return runCatching { Instant.parse(raw).toEpochMilli() }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(raw).toInstant().toEpochMilli() }.getOrNull()
            ?: runCatching { ZonedDateTime.parse(raw).toInstant().toEpochMilli() }.getOrNull()
    }

    class Factory(
        private val application: Application,
        private val errandId: Int,
        private val timeoutSeconds: Int,
        private val expiresAtIso: String?,
        private val fallbackTitle: String?,
        private val fallbackBody: String,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Builds this view model from the captured arguments whatever modelClass is requested,
            // hence the unchecked cast.
            return ErrandIncomingOfferViewModel(
                app = application,
                errandId = errandId,
                timeoutSeconds = timeoutSeconds,
                expiresAtIso = expiresAtIso,
                fallbackTitle = fallbackTitle,
                fallbackBody = fallbackBody,
            ) as T
        }
    }
}
