/*
 * Pairs each top-up moderation filter's display label with its server status string; ALL has null.
 */
package com.selnenix.vl

internal enum class OperatorTopupModerationFilter(
    val label: String,
    val serverStatus: String?
) {
    PENDING("Ожидают проверки", "pending"),
    CONFIRMED("Подтверждённые", "paid"),
    REJECTED("Отклонённые", "failed"),
    ALL("Все", null)
}
