/*
 * Suggest settings: on/off switch, query length bounds and debounce delay.
 */
package com.selnenix.vl.addresspicker

data class AddressSearchConfigDto(
    val suggestEnabled: Boolean,
    val minQueryLength: Int,
    val maxQueryLength: Int,
    val debounceMs: Long,
)
