package com.selnenix.vl.accountaccess

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Опрос статуса через [check], пока снимок не терминальный.
 *
 * Цикл: статус сразу → пока не терминальный → ждём [intervalMs] или сигнал пробуждения.
 * Повторный [start] (и [checkNow]) только будит ожидание: дубля цикла нет.
 * Скоуп отменяет опрос вместе с владельцем.
 */
class AccessStatusPoller(
    private val scope: CoroutineScope,
    private val intervalMs: Long = DEFAULT_INTERVAL_MS,
    private val check: suspend () -> AccessStatusSnapshot,
    private val onSnapshot: (AccessStatusSnapshot) -> Unit,
) {
    private var job: Job? = null
    /** Сигнал пробуждения: ожидание между проверками прерывается немедленно. */
    internal val wake = Channel<Unit>(Channel.CONFLATED)

    /** Цикл опроса сейчас активен. */
    fun isRunning(): Boolean = job?.isActive == true

    /** Старт опроса; не дублируется, повторный вызов — пробуждение сна. */
    fun start() {
        // An already running loop is only woken, so the next check happens at once and no second
        // loop starts.
        if (isRunning()) {
            wake.trySend(Unit)
            return
        }
        // Drops a wake signal left over from a finished loop. Otherwise the first wait would end
        // immediately.
        wake.tryReceive() // сбрасываем возможный сигнал из неактивного цикла
        job = scope.launch {
            while (isActive) {
                val snapshot = check()
                // If the poller was stopped during check, that result is never delivered.
                if (!isActive) return@launch
                onSnapshot(snapshot)
                if (snapshot.isTerminal) return@launch
                // Timeout and wake both lead to the next check. The conflated channel merges
                // several wakes into one.
                withTimeoutOrNull(intervalMs) { wake.receive() } // ждём интервал или сигнал пробуждения
            }
        }
    }

    /** Проверить статус «прямо сейчас»: пробуждает сон, без дубля. */
    fun checkNow() = start()

    /** Остановить опрос. */
    fun stop() {
        job?.cancel()
        job = null
    }

    companion object {
        /** Сколько ждать между опросами. */
        const val DEFAULT_INTERVAL_MS = 2_000L
    }
}
