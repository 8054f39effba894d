/*
 * Three exclusive screen states for the news list: loading, loaded items with an unread count and
 * refresh flag, or an error text.
 */
package com.selnenix.vl.courier.news

import com.selnenix.vl.CourierNewsItemDto

sealed interface CourierNewsUiState {
    data object Loading : CourierNewsUiState

    data class Content(
        val items: List<CourierNewsItemDto>,
        val unread: Int,
        val isRefreshing: Boolean = false,
    ) : CourierNewsUiState

    data class Error(val message: String) : CourierNewsUiState
}
