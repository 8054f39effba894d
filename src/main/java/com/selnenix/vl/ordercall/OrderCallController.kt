/*
 * Drives the in-app call control for one order: it asks a gateway on the IO dispatcher for call
 * options or session status and publishes the result as a UI state plus a reason code through
 * state flows. A pending idempotency key and session id are kept in a store per order reference,
 * so a later refresh can pick up a stored session instead of starting a second call. Callers bind
 * a reference, forward resume and pause so polling only runs while resumed, and call startCall.
 * After each network call, refresh, start and the poll loop compare the current ref with the one
 * they started with and drop results for an order that is no longer bound.
 */
package com.selnenix.vl.ordercall

import android.content.Context
import com.selnenix.vl.OrderCallRef
import com.selnenix.vl.OrderCallSessionDto
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class OrderCallController internal constructor(
  private val scope: CoroutineScope,
  private val store: OrderCallStateStore,
  private val gateway: OrderCallGateway = CourierOrderCallGateway
) {
  companion object {
    /**
     * Interval between status polls when a session carries no pollAfterMs.
     */
    private const val DEFAULT_POLL_MS = 2_000L
    /**
     * Ten minutes in total; after that the poll loop ends and the last in-progress state stays
     * shown.
     */
    private const val MAX_POLL_MS = 10 * 60 * 1_000L
  }

  private val _state = MutableStateFlow<OrderCallUiState>(OrderCallUiState.Hidden)
  val state: StateFlow<OrderCallUiState> = _state
  private val _reasonCode = MutableStateFlow<String?>(null)
  val reasonCode: StateFlow<String?> = _reasonCode

  private var ref: OrderCallRef? = null
  private var target: String = ""
  private var pollJob: Job? = null
  private var refreshJob: Job? = null
  /**
   * True only while a start request is outstanding; it blocks both refresh and a second start.
   */
  private var inFlight = false
  /**
   * Polling starts only while this is true, and a running poll loop exits at its next check once
   * it turns false.
   */
  private var resumed = false

  /**
   * The store is built from the application context rather than the context passed in.
   */
  constructor(context: Context, scope: CoroutineScope) : this(scope, OrderCallStore(context.applicationContext))

  fun bind(newRef: OrderCallRef?) {
    scope.launch {
      // Rebinding the same ref only refreshes; a different ref, null included, cancels both jobs
      // and resets the state first, and refresh then returns at once for null.
      if (newRef != ref) {
        ref = newRef
        target = ""
        pollJob?.cancel()
        refreshJob?.cancel()
        _state.value = OrderCallUiState.Hidden
        _reasonCode.value = null
      }
      refresh()
    }
  }

  fun onResume() {
    resumed = true
    refresh()
  }

  fun onPause() {
    resumed = false
    pollJob?.cancel()
    pollJob = null
  }

  fun refresh() {
    val snapshotRef = ref ?: return
    // A refresh is skipped while a start is in flight or another refresh is still running.
    if (inFlight || refreshJob?.isActive == true) return
    refreshJob =
      scope.launch {
        // A stored session is checked first; options are loaded unless it is still running or the check failed softly.
        val pending = store.get(snapshotRef)
        if (pending?.sessionId != null) {
          val result = runCatching { withContext(Dispatchers.IO) { gateway.session(pending.sessionId) } }
          if (result.isSuccess) {
            val session = result.getOrThrow()
            // The order may have been rebound during the request; a stale session is ignored.
            if (ref != snapshotRef) return@launch
            if (target.isBlank()) target = session.target
            if (session.terminal) {
              store.clear(snapshotRef)
              _state.value = finishedState(session)
            } else {
              applySession(session)
              return@launch
            }
          } else {
            val error = result.exceptionOrNull()
            // A 403 or 404 means the stored session is gone, so it is cleared and options are
            // loaded. Any other failure returns early, keeping the current state and the stored
            // session for the next refresh.
            if (error is OrderCallHttpError && error.code in setOf(403, 404)) {
              store.clear(snapshotRef)
            } else {
              return@launch
            }
          }
        }
        loadOptions(snapshotRef)
      }
  }

  private suspend fun loadOptions(snapshotRef: OrderCallRef) {
    val result = runCatching { withContext(Dispatchers.IO) { gateway.options(snapshotRef) } }
    if (ref != snapshotRef) return
    result.onSuccess { options ->
      if (options.target.isNotBlank()) target = options.target
      _reasonCode.value = if (options.available) null else options.reasonCode
      val activeSession = options.activeSession
      // A live session reported by the options is adopted: its id is stored with any existing
      // pending key, and polling starts.
      if (activeSession != null && !activeSession.terminal) {
        val pending = store.get(snapshotRef)
        store.saveSession(snapshotRef, pending?.idempotencyKey, activeSession.sessionId)
        applySession(activeSession)
        return
      }
      _state.value =
        when {
          options.available -> {
            // A finished or failed result stays visible instead of being replaced by the ready state.
            val keepBanner = _state.value is OrderCallUiState.Finished || _state.value is OrderCallUiState.Failed
            if (keepBanner) _state.value else OrderCallUiState.Ready(target)
          }
          else -> stateForReason(options.reasonCode)
        }
    }
    val error = result.exceptionOrNull()
    // Auth or access errors hide the control; other failures leave the previous state untouched.
    if (error is OrderCallHttpError && error.code in setOf(401, 403, 404)) {
      _state.value = OrderCallUiState.Hidden
      _reasonCode.value = null
    }
  }

  fun startCall() {
    val snapshotRef = ref ?: return
    val snapshotTarget = target
    if (snapshotTarget.isBlank()) return
    val current = _state.value
    // Ready, Finished and Failed allow a start. Any other state, or a request already in flight,
    // ignores the tap.
    if (
      inFlight ||
        current is OrderCallUiState.Starting ||
        current is OrderCallUiState.InProgress ||
        current is OrderCallUiState.Hidden ||
        current is OrderCallUiState.Unavailable
    ) {
      return
    }
    inFlight = true
    _state.value = OrderCallUiState.Starting(snapshotTarget)
    scope.launch {
      // A pending key without a session is reused so a retried start does not create a second call.
      val pending = store.get(snapshotRef)
      val reusablePending = pending?.takeIf { it.sessionId == null }
      val key = reusablePending?.idempotencyKey ?: newIdempotencyKey()
      // The key is saved before the request, so a timeout or crash leaves it in place for the next
      // attempt to reuse.
      store.savePending(snapshotRef, key)
      val result = runCatching { withContext(Dispatchers.IO) { gateway.start(snapshotRef, snapshotTarget, key) } }
      inFlight = false
      // If the order changed while the request ran, the result is dropped and the new ref is
      // refreshed.
      if (ref != snapshotRef) {
        refresh()
        return@launch
      }
      result.onSuccess { session ->
        store.saveSession(snapshotRef, key, session.sessionId)
        applySession(session)
      }
      result.onFailure { error ->
        handleStartFailure(snapshotRef, snapshotTarget, error)
      }
    }
  }

  private fun handleStartFailure(snapshotRef: OrderCallRef, snapshotTarget: String, error: Throwable) {
    // Errors that are not HTTP errors get code -1 and no reason, so they always take the uncertain
    // path below.
    val code = if (error is OrderCallHttpError) error.code else -1
    val reason = if (error is OrderCallHttpError) error.reasonCode else null
    _reasonCode.value = reason
    // A definitive rejection clears the pending key so the next tap uses a fresh one. For example,
    // 409 with call_in_progress maps through stateForReason to Unavailable, then a refresh after
    // 1.5 s picks up the running session.
    if (error is OrderCallHttpError && error.isDefinitiveRejection) {
      store.clear(snapshotRef)
      _state.value =
        when {
          code == 401 -> OrderCallUiState.Failed(snapshotTarget, "Сессия истекла. Войдите в приложение заново")
          code == 403 || code == 404 -> OrderCallUiState.Hidden
          code == 429 -> OrderCallUiState.Failed(snapshotTarget, OrderCallTexts.rateLimited(error.retryAfterSeconds))
          code == 503 && reason == "not_enabled" -> OrderCallUiState.Hidden
          code == 503 -> OrderCallUiState.Failed(snapshotTarget, "Связь временно недоступна. Напишите в чат или в поддержку")
          code == 409 && reason != null -> stateForReason(reason)
          else -> OrderCallUiState.Failed(snapshotTarget, "Не удалось начать звонок. Попробуйте ещё раз")
        }
      if (code == 409 && reason == "call_in_progress") refreshSoon()
      return
    }
    // Here the outcome is unknown, so the pending key is kept for a retry to reuse. A quick
    // refresh after 500 ms looks for any session the server did create.
    _state.value =
      OrderCallUiState.Failed(
        snapshotTarget,
        "Не удалось подтвердить начало звонка. Проверяем связь — повторное нажатие не создаст второй звонок"
      )
    refreshSoon(500)
  }

  private fun refreshSoon(delayMs: Long = 1_500) {
    scope.launch {
      delay(delayMs)
      refresh()
    }
  }

  private fun applySession(session: OrderCallSessionDto) {
    if (session.target.isNotBlank()) target = session.target
    if (session.terminal) {
      // A terminal session clears the stored key and id, so the next start gets a new key.
      ref?.let(store::clear)
      _state.value = finishedState(session)
      pollJob?.cancel()
      return
    }
    _state.value = OrderCallUiState.InProgress(target, session.status)
    // Without pollAfterMs the first poll waits DEFAULT_POLL_MS, which is 2 s.
    startPolling(session.sessionId, session.pollAfterMs ?: DEFAULT_POLL_MS)
  }

  private fun startPolling(sessionId: String, initialDelayMs: Long) {
    if (!resumed) return
    // Only one poll loop runs at a time; a later session while one is active does not restart it.
    if (pollJob?.isActive == true) return
    val snapshotRef = ref
    pollJob =
      scope.launch {
        val deadline = System.currentTimeMillis() + MAX_POLL_MS
        var delayMs = initialDelayMs
        while (isActive && resumed && System.currentTimeMillis() < deadline) {
          delay(delayMs)
          val result = runCatching { withContext(Dispatchers.IO) { gateway.session(sessionId) } }
          if (ref != snapshotRef) return@launch
          val session = result.getOrNull()
          if (session == null) {
            val error = result.exceptionOrNull()
            // A 403 or 404 during polling hides the control and forgets the session. Other errors
            // are retried after the same delay until the deadline.
            if (error is OrderCallHttpError && error.code in setOf(403, 404)) {
              snapshotRef?.let(store::clear)
              _state.value = OrderCallUiState.Hidden
              return@launch
            }
            continue
          }
          if (session.terminal) {
            snapshotRef?.let(store::clear)
            _state.value = finishedState(session)
            return@launch
          }
          _state.value = OrderCallUiState.InProgress(target, session.status)
          // The next wait follows the server's pollAfterMs, falling back to the delay the loop
          // started with.
          delayMs = session.pollAfterMs ?: initialDelayMs
        }
      }
  }

  private fun stateForReason(reason: String?): OrderCallUiState =
    when (reason) {
      "service_unavailable" -> OrderCallUiState.Unavailable(target, "Связь временно недоступна. Напишите в чат или в поддержку")
      "transfer_pending" -> OrderCallUiState.Unavailable(target, "Звонок станет доступен после передачи заказа другому курьеру")
      "call_in_progress" -> OrderCallUiState.Unavailable(target, "По этому заказу уже идёт звонок")
      "phone_not_verified" -> OrderCallUiState.Unavailable(target, "Подтвердите номер телефона в профиле, чтобы звонить через ВЕКТРОН")
      else -> OrderCallUiState.Hidden
    }

  private fun finishedState(session: OrderCallSessionDto): OrderCallUiState {
    // Only the status "completed" counts as success; every other terminal status is shown as an
    // unsuccessful finish.
    val success = session.status == "completed"
    return OrderCallUiState.Finished(target.ifBlank { session.target }, OrderCallTexts.finished(session.status, session.reasonCode), success)
  }

  /**
   * A random UUID with a fixed prefix, created only when no reusable pending key exists.
   */
  private fun newIdempotencyKey(): String = "oc-${UUID.randomUUID()}"
}
