package com.selnenix.vl.courier.create

import com.selnenix.vl.auth.UserProfile

/**
 * Обновить профиль с сервера (с ретраем) и вернуть актуального пользователя.
 */
suspend fun CourierCreateViewModel.refreshProfileAndGetCurrent(): UserProfile? {
    // A failed refresh is ignored, so the current profile is returned anyway.
    runCatching { authRepository.refreshProfileWithRetry() }
    return authRepository.getCurrentProfile()
}
