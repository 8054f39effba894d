/*
 * Immutable snapshot of the screen, starting in list mode with today's filter and no data; guests
 * and organization names are looked up by integer id.
 */
package com.selnenix.vl.kpp

import com.selnenix.vl.KppApplicationDetailDto
import com.selnenix.vl.KppApplicationListItemDto
import com.selnenix.vl.KppGuestDto

data class KppUiState(
    val mode: KppMode = KppMode.LIST,
    val isLoading: Boolean = false,
    val error: String? = null,
    val items: List<KppApplicationListItemDto> = emptyList(),
    val detail: KppApplicationDetailDto? = null,
    val filterState: KppDateFilterState = KppDateFilterState.today(),
    val guestsById: Map<Int, KppGuestDto> = emptyMap(),
    val organizationsById: Map<Int, String> = emptyMap(),
)
