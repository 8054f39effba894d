package com.selnenix.vl.accountaccess

/** Одноразовое событие шага доступа для экрана. */
sealed interface AccountAccessEvent {
    /** Открыть номеронабиратель с [telUri]. */
    data class OpenDialer(val telUri: String) : AccountAccessEvent

    /** Шаг доступа завершён: вернуть номер [prefillPhone] для предзаполнения. */
    data class Finished(val prefillPhone: String) : AccountAccessEvent
}
