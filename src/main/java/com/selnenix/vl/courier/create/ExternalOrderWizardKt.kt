package com.selnenix.vl.courier.create

/**
 * A precheck-rejected address may still contain exactly one zone choice.
 *
 * The server must state the generic `ADDRESS_NOT_SERVED` code, an exact id+price, and no error.
 * Any mixed diagnostic, ambiguity, or invalid price fails closed; this function never guesses.
 */
fun unambiguousExternalZone(code: String?, choices: List<ExternalZoneChoice>): Int? =
    choices.singleOrNull()?.takeIf { code == "ADDRESS_NOT_SERVED" && it.id > 0 && it.price != null &&
        it.price >= 0 && !it.hasError }?.id
