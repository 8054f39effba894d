package com.selnenix.vl.carpool.verification.moderation

import com.selnenix.vl.carpool.CarpoolVerificationModerationItemDto

/**
 * Состояние экрана модерации:
 * - [items] — список заявок на проверку;
 * - [selected] — выбранная заявка для одобрения/отклонения.
 */
data class CarpoolModerationUiState(
    val loading: Boolean = false,
    val error: String? = null,
    /** Требуется вход. */
    val authRequired: Boolean = false,
    /** Нет доступа к модерации. */
    val noAccess: Boolean = false,
    /** Разрешено ли одобрять заявки. */
    val canApprove: Boolean = false,
    val items: List<CarpoolVerificationModerationItemDto> = emptyList(),
    val selected: CarpoolVerificationModerationItemDto? = null,
    val comment: String = "",
) {
    /** Выбранную заявку можно одобрить/отклонить только пока она ожидает проверки. */
    val actionable: Boolean get() = selected?.request?.status == "pending_review"
}
