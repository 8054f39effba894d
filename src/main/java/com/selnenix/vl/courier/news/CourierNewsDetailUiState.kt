/*
 * Lists the three states of a news detail screen: loading, one loaded news item, or an error
 * message.
 */
package com.selnenix.vl.courier.news

import com.selnenix.vl.CourierNewsItemDto

sealed interface CourierNewsDetailUiState {
    data object Loading : CourierNewsDetailUiState

    data class Content(val item: CourierNewsItemDto) : CourierNewsDetailUiState

    data class Error(val message: String) : CourierNewsDetailUiState
}
