package com.selnenix.vl.courier.request_detail

import com.selnenix.vl.CourierMobileApi
import com.selnenix.vl.CourierRequestDetailDto

internal suspend fun CourierRequestDetailViewModel.cancelRequestResult(): Result<CourierRequestDetailDto> {
    // runCatching also catches CancellationException, so a cancelled call comes back as a failure.
    return runCatching {
        CourierMobileApi.cancelRequest(
            userId,
            requestId,
            null
        )
    }
}
