/*
 * Supplies the user-facing Russian texts for calling about an order, as fixed constants plus
 * functions that pick a text from status, reason and target codes. Each function matches string
 * codes with when and falls back to a default for any unmatched code; progress reuses counterpart
 * to name the other party.
 */
package com.selnenix.vl.ordercall

object OrderCallTexts {
    const val PRIVACY_HINT = "КУПОЛ позвонит вам и соединит с собеседником"
    const val CALL_HINT = "Сейчас вам поступит звонок. Ответьте, чтобы соединиться"
    const val PHONE_NOT_VERIFIED = "Подтвердите номер телефона в профиле, чтобы звонить через КУПОЛ"
    const val SERVICE_UNAVAILABLE = "Связь временно недоступна. Напишите в чат или в поддержку"
    const val SESSION_EXPIRED = "Сессия истекла. Войдите в приложение заново"
    const val CALL_IN_PROGRESS = "По этому заказу уже идёт звонок"
    const val TRANSFER_PENDING = "Звонок станет доступен после передачи заказа другому курьеру"
    const val AMBIGUOUS = "Не удалось подтвердить начало звонка. Проверяем связь — повторное нажатие не создаст второй звонок"
    const val GENERIC_FAILURE = "Не удалось начать звонок. Попробуйте ещё раз"

    /**
     * A positive wait is formatted by formatWait; zero or a negative count gives the text with no
     * time.
     */
    fun rateLimited(seconds: Int): String = if (seconds > 0) {
        "Слишком часто. Попробуйте снова через ${formatWait(seconds)}"
    } else "Слишком часто. Попробуйте позже"

    fun progress(target: String, status: String): String = when (status) {
        "ringing_target" -> "Соединяем с ${counterpart(target)}…"
        "connected" -> "Идёт разговор"
        "unknown" -> "Ждём подтверждения от телефонии. Если звонок не поступил, подождите немного"
        else -> CALL_HINT
    }

    /**
     * Order matters: "completed" wins over any reason, and the no-answer reasons are checked
     * before "canceled", so a canceled call with reason "target_no_answer" reports that the other
     * side did not answer.
     */
    fun finished(status: String, reason: String?): String = when {
        status == "completed" -> "Звонок завершён"
        reason == "initiator_no_answer" -> "Вы не ответили на звонок КУПОЛ"
        reason == "target_no_answer" -> "Собеседник не ответил"
        status == "canceled" -> "Звонок отменён: заказ изменился"
        else -> "Не удалось соединить. Попробуйте позже или напишите в чат"
    }

    fun buttonLabel(target: String): String = when (target) {
        "recipient" -> "Позвонить получателю через КУПОЛ"
        "pickup_point" -> "Позвонить на точку через КУПОЛ"
        else -> "Позвонить курьеру через КУПОЛ"
    }

    /**
     * As in buttonLabel, any target other than "recipient" or "pickup_point" is treated as the
     * courier.
     */
    fun counterpart(target: String): String = when (target) {
        "recipient" -> "получателем"
        "pickup_point" -> "точкой"
        else -> "курьером"
    }

    // Minutes from two minutes up, seconds below that
    private fun formatWait(seconds: Int): String {
        // Integer division drops the remainder, so 150 gives "2 мин" while 119 gives "119 с".
        return if (seconds >= 120) "${seconds / 60} мин" else "$seconds с"
    }
}
