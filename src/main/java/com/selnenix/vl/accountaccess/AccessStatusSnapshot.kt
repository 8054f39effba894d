package com.selnenix.vl.accountaccess

/** Снимок статуса одной проверки — коллбек [AccessStatusPoller] получает ровно его. */
sealed interface AccessStatusSnapshot {
    /** Дальнейший опрос бессмысленен (pending/network-error не терминальны). */
    val isTerminal: Boolean

    /** Подтверждение ещё не получено — опрос продолжается. */
    data class Pending(val ttlSeconds: Int) : AccessStatusSnapshot {
        /**
         * Keeps the poller running. ttlSeconds is only passed on to the callback.
         */
        override val isTerminal = false
    }

    /** Доступ подтверждён. */
    data class Verified(val flow: String?, val nextStep: String?) : AccessStatusSnapshot {
        /**
         * Terminal: this is the last snapshot delivered before the loop ends.
         */
        override val isTerminal = true
    }

    /** Завершённый статус — опрос прекращается. */
    data class Ended(val status: String) : AccessStatusSnapshot {
        override val isTerminal = true
    }

    /** Сетевой сбой проверки — не терминален, цикл продолжает опрос. */
    data object NetworkError : AccessStatusSnapshot {
        /**
         * The next attempt follows after the usual interval or a wake signal.
         */
        override val isTerminal = false
    }
}
