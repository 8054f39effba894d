package com.selnenix.vl.courier.create

import java.net.URI
import java.util.Locale

/**
 * Six hours in milliseconds (6 × 60 × 60 × 1000 = 21,600,000).
 */
internal const val EXTERNAL_DRAFT_TTL_MS = 6L * 60 * 60 * 1000

internal fun restoredExternalTimeSource(saved: String?, state: ExternalOrderWizardState):
    ExternalPickupTimeSource = when {
    // Branch order matters: uncertain creation or a confirmed ready time yields USER_CONFIRMED
    // even when a different value was saved.
    state.creationUncertain || state.confirmedReadyAt != null -> ExternalPickupTimeSource.USER_CONFIRMED
    // A null or unrecognised saved name makes valueOf throw, so it falls through to the step-based
    // defaults.
    runCatching { ExternalPickupTimeSource.valueOf(saved.orEmpty()) }.getOrNull() != null ->
        ExternalPickupTimeSource.valueOf(saved.orEmpty())
    state.step == ExternalOrderStep.DELIVERY &&
        state.resumeAfterTerms == null && !state.browserOpened && !state.restaurantConfirmed ->
        ExternalPickupTimeSource.AUTOMATIC
    else -> ExternalPickupTimeSource.USER_SELECTED
}

/**
 * Any failed require or URI parse error yields null.
 */
internal fun safeExternalOrderUrl(raw: String?): String? = runCatching {
    require(!raw.isNullOrBlank() && raw.length <= 2_000 && raw.none { it.isWhitespace() || it == '\\' || it.code < 32 })
    val uri = URI(raw)
    val host = uri.host.orEmpty().lowercase(Locale.ROOT)
    require(uri.scheme == "https" && uri.rawUserInfo == null && uri.fragment == null && (uri.port == -1 || uri.port == 443))
    require(host.matches(Regex("(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z]{2,63}")))
    require(host.substringAfterLast('.') !in setOf("localhost", "local", "internal", "test", "invalid", "example", "onion"))
    uri.toASCIIString()
}.getOrNull()

/**
 * A start exactly 21,600,000 ms ago is stale, and a start later than now is not fresh.
 */
internal fun externalDraftIsFresh(startedAt: Long, now: Long): Boolean =
    startedAt > 0 && now >= startedAt && now - startedAt < EXTERNAL_DRAFT_TTL_MS
