/*
 * Immutable snapshot of the updates screen: loaded items, loading flag, optional error text.
 */
package com.selnenix.vl.partner.updates

import com.selnenix.vl.PartnerUpdateNewsDto

data class PartnerUpdatesUiState(
  val items: List<PartnerUpdateNewsDto> = emptyList(),
  val isLoading: Boolean = false,
  val errorMessage: String? = null,
)
