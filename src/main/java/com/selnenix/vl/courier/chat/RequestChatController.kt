package com.selnenix.vl.courier.chat

import com.selnenix.vl.ordercall.OrderCallUiState

import kotlinx.coroutines.flow.StateFlow

/**
 * Контракт контроллера чата по заявке.
 */
interface RequestChatController {
    val chatKind: String
    val requestId: Int
    val uiState: StateFlow<RequestChatUiState>
    val inputText: StateFlow<String>

    /** Состояние звонка клиенту. null = звонки не поддерживаются. */
    val orderCallState: StateFlow<OrderCallUiState>? get() = null

    /** Начать звонок клиенту. По умолчанию ничего не делает. */
    fun startOrderCall() {}

    /**
     * Implementations must provide these members; only the call members above have defaults.
     */
    fun onInputChanged(text: String)
    fun sendMessage(prefilledText: String? = null)
    fun updatePhoneVisibility(visible: Boolean)
    fun consumeFocusMessageId()
    fun dismissErrorBanner()
}
