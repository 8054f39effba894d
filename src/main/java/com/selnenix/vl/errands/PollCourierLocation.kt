/*
 * Polls the courier location of one errand every 20 seconds until the coroutine is cancelled, and
 * applies each result on the main thread.
 */
package com.selnenix.vl.errands

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.pollCourierLocation(model: ErrandsViewModel, errandId: Int) {
    while (true) {
        if (!isActive) break
        // Any failure becomes null, so that tick clears the stored location.
        val point = runCatching { ErrandsApi.courierLocation(errandId) }.getOrNull()
        withContext(Dispatchers.Main) { applyCourierLocation(model, errandId, point) }
        delay(20_000)
    }
}
