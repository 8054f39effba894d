/*
 * Drives address autocomplete by loading a search config and then turning each text change into a
 * debounced, normalized suggestion fetch, with every UI change reported through onState. The
 * config status decides what a keystroke does: it is recorded while loading, may trigger another
 * load after an error, clears the list when disabled, or starts a fetch when enabled. Text typed
 * while the config loads is replayed once the config comes back enabled. Query changes and dismiss
 * bump a shared version number, and running coroutines compare it after each suspension so that
 * only the newest query writes state.
 */
package com.selnenix.vl.addresspicker

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Подсказки только после успешной загрузки конфига с suggest-enabled=true.
 */
class AddressSuggestController(
    private val scope: CoroutineScope,
    private val loadConfig: suspend () -> AddressSearchConfigDto,
    private val fetchSuggest: suspend (String) -> AddressSuggestResultDto,
    private val refreshAuth: suspend () -> Boolean,
    private val onState: (SuggestUiState) -> Unit,
    private val retryDelaysMs: List<Long> = listOf(3_000L, 10_000L, 32_000L),
    private val configCooldownMs: Long = 5_000L,
    private val maxConfigAttempts: Int = 3,
    private val maxAuthRefreshes: Int = 2,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // configJob stops a second config load from starting while one is running; job is the current
    // suggestion fetch, cancelled on each new query.
    private var configJob: Job? = null
    private var job: Job? = null
    private var version = 0
    private var typedWhileLoading = false
    private var latestText = ""
    private var configAttempts = 0
    // Halving keeps now() minus this value from overflowing Long.
    private var lastConfigAttemptAt = Long.MIN_VALUE / 2
    // Never reset, so config loads and fetches share one refresh budget over the controller's
    // whole life.
    private var authRefreshes = 0

    var state = SuggestUiState()
        private set

    private var config = AddressSearchApi.DISABLED

    // Every state change goes through here, so the listener sees each intermediate state.
    private fun update(block: SuggestUiState.() -> SuggestUiState) {
        state = state.block()
        onState(state)
    }

    fun start() {
        loadConfigNow()
    }

    private fun loadConfigNow() {
        // Returning before the counter update means overlapping calls do not use up attempts.
        if (configJob?.isActive == true) return
        configAttempts += 1
        lastConfigAttemptAt = now()
        update { copy(status = SuggestConfigStatus.LOADING) }
        configJob = scope.launch {
            // Any failure, including an auth error left after refreshes run out, ends in ERROR.
            val dto = runCatching { withAuthRetry { loadConfig() } }.getOrNull()
            if (dto == null) {
                update { copy(status = SuggestConfigStatus.ERROR) }
                return@launch
            }
            config = dto
            val enabled = dto.suggestEnabled
            update {
                copy(
                    status = if (enabled) SuggestConfigStatus.ENABLED else SuggestConfigStatus.DISABLED,
                )
            }
            if (enabled && typedWhileLoading) {
                typedWhileLoading = false
                onQueryChanged(latestText)
            }
        }
    }

    // With the defaults, start plus two retries make three loads at most, and a keystroke 4,999 ms
    // after the last attempt does not retry.
    private fun canRetryConfig(): Boolean = configAttempts < maxConfigAttempts &&
        now() - lastConfigAttemptAt >= configCooldownMs

    // On an auth failure, refreshes the session (up to maxAuthRefreshes times) and retries once.
    private suspend fun <T> withAuthRetry(block: suspend () -> T): T {
        return try {
            block()
        } catch (e: AddressSearchAuthException) {
            // With maxAuthRefreshes 2, a third auth failure is rethrown at once; a failure of the
            // repeated call also propagates.
            if (authRefreshes >= maxAuthRefreshes) throw e
            authRefreshes += 1
            if (!refreshAuth()) throw e
            block()
        }
    }

    fun onQueryChanged(text: String) {
        job?.cancel()
        val currentVersion = ++version
        latestText = text
        // LOADING only records the text, because loadConfigNow replays latestText after an enabled
        // config.
        when (state.status) {
            SuggestConfigStatus.LOADING -> {
                typedWhileLoading = true
                return
            }
            SuggestConfigStatus.DISABLED -> {
                clear()
                return
            }
            // Outside the retry window the keystroke is ignored and the state stays ERROR.
            SuggestConfigStatus.ERROR -> {
                if (canRetryConfig()) {
                    typedWhileLoading = true
                    loadConfigNow()
                }
                return
            }
            SuggestConfigStatus.ENABLED -> Unit
        }

        // "  Elm \t St " becomes "Elm St", then it is cut to maxQueryLength before the
        // minimum-length check.
        val q = text.replace(WHITESPACE, " ").trim().take(config.maxQueryLength)
        if (q.length < config.minQueryLength) {
            clear()
            return
        }

        update { copy(loading = true, retrying = false, empty = false) }
        job = scope.launch {
            // Cancelling job on the next keystroke aborts this wait, so only a pause of debounceMs
            // reaches the fetch.
            delay(config.debounceMs)

            var retryIndex = 0
            while (true) {
                val dto = runCatching { withAuthRetry { fetchSuggest(q) } }.getOrNull()
                if (currentVersion != version) return@launch
                // The server switching search off replaces the whole state, so later queries only
                // clear.
                if (dto != null && !dto.available && dto.reason == "DISABLED") {
                    config = AddressSearchApi.DISABLED
                    update { SuggestUiState(status = SuggestConfigStatus.DISABLED) }
                    return@launch
                }
                if (dto != null && dto.available) {
                    update {
                        copy(
                            suggestions = dto.suggestions,
                            loading = false,
                            unavailable = false,
                            retrying = false,
                            empty = dto.suggestions.isEmpty(),
                        )
                    }
                    return@launch
                }

                // With the default delays there are at most four fetches, with waits of 3 s, 10 s
                // and 32 s between them. When the list runs out, the loop ends in an error state
                // with retrying set to false.
                val delayMs = retryDelaysMs.getOrNull(retryIndex) ?: break

                // The list shows unavailable during each wait.
                update {
                    copy(
                        suggestions = emptyList(),
                        loading = false,
                        unavailable = true,
                        retrying = true,
                        empty = false,
                    )
                }
                delay(delayMs)
                // Checked again because the version may have changed during the wait.
                if (currentVersion != version) return@launch
                retryIndex += 1
                update { copy(loading = true) }
            }

            // Reached only when the delay list is exhausted.
            update {
                copy(
                    suggestions = emptyList(),
                    loading = false,
                    unavailable = true,
                    retrying = false,
                    empty = false,
                )
            }
        }
    }

    fun dismiss() {
        job?.cancel()
        // The version bump stops a fetch that is already past its cancellation point from writing
        // results.
        version++
        typedWhileLoading = false
        clear()
    }

    private fun clear() {
        // Keeps status and config, so the next query still follows the current config state.
        update { copy(suggestions = emptyList(), loading = false, unavailable = false, retrying = false, empty = false) }
    }

    private companion object {
        val WHITESPACE = "\\s+".toRegex()
    }
}
