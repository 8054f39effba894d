package com.selnenix.vl.courier.request_detail

import com.selnenix.vl.CourierMobileApi
import com.selnenix.vl.CourierRequestDetailDto
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun CourierRequestDetailViewModel.cancelRequestResult(): Result<CourierRequestDetailDto> {
    // runCatching also catches CancellationException, so it is rethrown to keep cancellation propagating.
    return runCatching {
        CourierMobileApi.cancelRequest(
            userId,
            requestId,
            null
        )
    }.onFailure { if (it is CancellationException) throw it }
}
