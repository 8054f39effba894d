/*
 * Flushes the model's banner events, wrapping any thrown exception in a failed Result.
 */
package com.selnenix.vl.home

internal fun flushBannerEvents(model: HomeViewModel): Result<Unit> = runCatching {
    model.bannerEvents.flush()
}
