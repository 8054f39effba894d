package com.selnenix.vl.courier.create

import android.app.Application
import com.selnenix.vl.CourierErrorUi
import com.selnenix.vl.CourierPointDetailDto
import kotlin.Result

/** Результат загрузки точки: при успехе — город обслуживания точки, при ошибке — понятный текст ошибки. */
suspend fun CourierCreateViewModel.applyLoadPointResult(result: Result<CourierPointDetailDto>) {
    result.onSuccess { dto ->
        applyPointServiceCity(dto)
    }
    // Only a failed result reaches this branch: loading ends, the point is marked unavailable, and
    // a readable error is shown.
    result.exceptionOrNull()?.let {
        uiState = uiState.copy(
            loading = false,
            errorMessage = CourierErrorUi.message(getApplication<Application>(), it),
            pointAvailable = false,
        )
    }
}
