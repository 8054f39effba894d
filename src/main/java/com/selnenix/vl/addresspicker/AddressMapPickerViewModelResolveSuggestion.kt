/*
 * Runs the resolve call on the IO dispatcher. After an auth exception it retries once, but only if
 * refreshAuth succeeds. Any remaining failure becomes null.
 */
package com.selnenix.vl.addresspicker

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AddressMapPickerViewModel.resolveSuggestionResult(item: AddressSuggestionDto): AddressResolveResultDto? =
    withContext(Dispatchers.IO) {
        runCatching {
            try {
                AddressSearchApi.resolve(item.unrestrictedValue)
            } catch (e: AddressSearchAuthException) {
                if (!refreshAuth()) throw e
                AddressSearchApi.resolve(item.unrestrictedValue)
            }
        }.getOrNull()
    }
