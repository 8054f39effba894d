/*
 * Implements RequestChatController for food orders, keeping screen state in two flows, _uiState
 * and _inputText, plus a pending focus id. The state stays Loading until startPolling runs the
 * first poll. Every later Content is rebuilt from a fresh fetch, and it carries over the sending
 * flag, focus and error banner from the previous Content. Network calls run on Dispatchers.IO, and
 * state writes are switched to Dispatchers.Main. sendMessage depends on a Content being present,
 * and a successful send triggers an extra poll.
 */
package com.selnenix.vl.food_order_chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.CourierErrorUi
import com.selnenix.vl.CourierRequestChatMessageDto
import com.selnenix.vl.FoodDateTime
import com.selnenix.vl.FoodMobileApi
import com.selnenix.vl.FoodSellerApi
import com.selnenix.vl.courier.chat.GroupedRequestItem
import com.selnenix.vl.courier.chat.RequestChatController
import com.selnenix.vl.courier.chat.RequestChatUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Чат по заказу еды между покупателем и продавцом, на экране чата заявки (RequestChatScreen).
 * Mode "seller" talks through FoodSellerApi for the organization, any other mode through
 * FoodMobileApi as the customer. The chat is polled while the screen is in the foreground and read
 * up to the newest message after each poll.
 */
class FoodOrderChatViewModel(
    application: Application,
    private val userId: Int,
    private val orderId: Int,
    private val organizationId: Int,
    private val mode: String,
    initialFocusMessageId: Int?,
) : AndroidViewModel(application), RequestChatController {

    /**
     * Passes the screen's arguments to the view model's constructor. It returns a
     * FoodOrderChatViewModel whatever modelClass is requested, which the unchecked cast hides.
     */
    class Factory(
        private val application: Application,
        private val userId: Int,
        private val orderId: Int,
        private val organizationId: Int,
        private val mode: String,
        private val focusMessageId: Int?,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            FoodOrderChatViewModel(application, userId, orderId, organizationId, mode, focusMessageId) as T
    }

    /** The fields both order chat DTOs carry, whichever side fetched them. */
    private class Snapshot(
        val actorRole: String,
        val counterpartName: String?,
        val orderStatus: String,
        val isReadOnly: Boolean,
        val canSend: Boolean,
        val unreadCount: Int,
        val lastReadMessageId: Int?,
        val lastMessageId: Int?,
        val messages: List<CourierRequestChatMessageDto>,
    )

    /**
     * These fixed values identify the chat to the shared screen, and requestId is simply the order
     * id.
     */
    override val chatKind: String = "food_order"
    override val requestId: Int = orderId

    private val _uiState = MutableStateFlow<RequestChatUiState>(RequestChatUiState.Loading)
    override val uiState: StateFlow<RequestChatUiState> = _uiState

    private val _inputText = MutableStateFlow("")
    override val inputText: StateFlow<String> = _inputText

    /**
     * Only the exact, case-sensitive string "seller" selects the seller API. Any other mode string
     * is treated as the customer side.
     */
    private val isSeller = mode == "seller"
    private var pollJob: Job? = null
    /**
     * This id is applied only when the first Content is built. After that, focus is carried over
     * from the previous Content.
     */
    private var pendingFocusMessageId: Int? = initialFocusMessageId

    fun startPolling() {
        // A second call while a loop is running does nothing, so starting polling again never runs
        // two loops in parallel.
        if (pollJob?.isActive == true) return
        pollJob = viewModelScope.launch(Dispatchers.IO) {
            // The first fetch happens at once. The 4 s delay starts after each poll ends, so one
            // cycle lasts the fetch time plus 4 s.
            while (isActive) {
                poll()
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    /**
     * Cancellation takes effect at the loop's next suspension point, such as delay or withContext.
     * A blocking fetch already in progress still runs to the end.
     */
    fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
    }

    private suspend fun poll() {
        runCatching { fetch() }
            .onSuccess { chat ->
                withContext(Dispatchers.Main) {
                    // The previous Content, if any, supplies the sending flag, focus id and error
                    // banner, so a poll that lands during a send does not clear them.
                    val current = _uiState.value as? RequestChatUiState.Content
                    _uiState.value = RequestChatUiState.Content(
                        requestId = orderId,
                        counterpartName = chat.counterpartName,
                        actorRole = chat.actorRole,
                        requestStatus = chat.orderStatus,
                        isReadOnly = chat.isReadOnly,
                        canSend = chat.canSend && !chat.isReadOnly,
                        recipientPhoneVisible = false,
                        showPhoneCard = false,
                        items = group(chat.messages),
                        quickReplies = if (isSeller) SELLER_REPLIES else CUSTOMER_REPLIES,
                        isSending = current?.isSending ?: false,
                        isPhoneVisibilityUpdating = false,
                        focusMessageId = if (current == null) pendingFocusMessageId else current.focusMessageId,
                        errorBanner = current?.errorBanner,
                    )
                }
                // The chat is marked read when there are unread messages or the read pointer lags
                // the newest message. For example, unreadCount 0 with lastRead 41 and last 42
                // marks up to 42. A failure here is swallowed, and since the condition is still
                // true, the next poll tries again.
                if (chat.unreadCount > 0 || chat.lastReadMessageId != chat.lastMessageId) {
                    runCatching {
                        if (isSeller) {
                            FoodSellerApi.markOrderChatRead(orderId, organizationId, userId, chat.lastMessageId)
                        } else {
                            FoodMobileApi.markOrderChatRead(userId, orderId, chat.lastMessageId)
                        }
                    }
                }
            }
            .onFailure { error ->
                withContext(Dispatchers.Main) {
                    // Once content is shown, a failed poll keeps it; only the first load shows the
                    // error screen.
                    if (_uiState.value !is RequestChatUiState.Content) {
                        _uiState.value = RequestChatUiState.Error(CourierErrorUi.message(getApplication(), error))
                    }
                }
            }
    }

    /**
     * Both API calls block and are called only from IO coroutines. The seller call needs the
     * organization id, and the customer call needs only the user and order ids.
     */
    private fun fetch(): Snapshot = if (isSeller) {
        FoodSellerApi.fetchOrderChat(orderId, organizationId, userId).run {
            Snapshot(actorRole, counterpartName, orderStatus, isReadOnly, canSend, unreadCount, lastReadMessageId, lastMessageId, messages)
        }
    } else {
        FoodMobileApi.fetchOrderChat(userId, orderId).run {
            Snapshot(actorRole, counterpartName, orderStatus, isReadOnly, canSend, unreadCount, lastReadMessageId, lastMessageId, messages)
        }
    }

    override fun onInputChanged(text: String) {
        _inputText.value = text
    }

    override fun sendMessage(prefilledText: String?) {
        // A message goes out only while Content is shown, sending is allowed and no other send is
        // in flight, so double taps are ignored.
        val current = _uiState.value as? RequestChatUiState.Content ?: return
        if (!current.canSend || current.isSending) return
        // Non-blank prefilled text wins over the input field, and both are trimmed. For example,
        // prefilled "  " with input " hi " sends "hi". If both are blank, nothing is sent.
        val text = prefilledText?.trim().takeIf { !it.isNullOrBlank() }
            ?: _inputText.value.trim().takeIf { it.isNotBlank() }
            ?: return
        _uiState.value = current.copy(isSending = true, errorBanner = null)
        // The untrimmed input is saved so it can be restored on failure. The field is cleared
        // right away, even when prefilled text is being sent.
        val typed = _inputText.value
        _inputText.value = ""
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching {
                if (isSeller) {
                    FoodSellerApi.sendOrderChatMessage(orderId, organizationId, userId, text)
                } else {
                    FoodMobileApi.sendOrderChatMessage(userId, orderId, text)
                }
            }
            withContext(Dispatchers.Main) {
                // On failure, the saved text comes back only if the user has not typed something
                // new in the meantime.
                if (result.isFailure && _inputText.value.isEmpty()) _inputText.value = typed
                // If the state is no longer Content, for example after an error screen replaced
                // it, the flag and banner are not written.
                val inner = _uiState.value as? RequestChatUiState.Content ?: return@withContext
                _uiState.value = inner.copy(
                    isSending = false,
                    errorBanner = result.exceptionOrNull()?.let { CourierErrorUi.message(getApplication(), it) },
                )
            }
            // The sent message shows at once instead of on the next tick.
            if (result.isSuccess) poll()
        }
    }

    /** The order chat shows no phone card, so there is nothing to switch. */
    override fun updatePhoneVisibility(visible: Boolean) = Unit

    /**
     * Both the shown focus and the pending id are cleared, so the screen scrolls to the message
     * only once.
     */
    override fun consumeFocusMessageId() {
        val current = _uiState.value as? RequestChatUiState.Content ?: return
        _uiState.value = current.copy(focusMessageId = null)
        pendingFocusMessageId = null
    }

    /**
     * Only the banner is cleared; it comes back only when a later send fails.
     */
    override fun dismissErrorBanner() {
        val current = _uiState.value as? RequestChatUiState.Content ?: return
        _uiState.value = current.copy(errorBanner = null)
    }

    /**
     * A date separator before each new day; a group runs while the same side writes, and only its
     * first message carries the author label.
     */
    private fun group(messages: List<CourierRequestChatMessageDto>): List<GroupedRequestItem> {
        // lastDate starts empty. A date that fails to format becomes empty and never produces a
        // separator, and it does not reset lastDate.
        val result = mutableListOf<GroupedRequestItem>()
        var lastDate = ""
        messages.forEachIndexed { index, message ->
            val date = runCatching { FoodDateTime.format(message.createdAt, null, "dd.MM.yyyy") }.getOrNull().orEmpty()
            if (date.isNotBlank() && date != lastDate) {
                lastDate = date
                result += GroupedRequestItem.DateSeparator(date)
            }
            // For the first message, getOrNull(-1) is null, and null never equals true or false,
            // so it always starts a group. In the same way, the last message always ends one.
            val startsGroup = messages.getOrNull(index - 1)?.isMine != message.isMine
            val endsGroup = messages.getOrNull(index + 1)?.isMine != message.isMine
            result += GroupedRequestItem.RequestMessage(
                message = message,
                authorLabel = when {
                    // Only the first message of a group gets a label. Own messages read "Вы", and
                    // the other side is named from the viewer's role.
                    !startsGroup -> null
                    message.isMine -> "Вы"
                    isSeller -> "Покупатель"
                    else -> "Продавец"
                },
                showTime = endsGroup,
                startsGroup = startsGroup,
                endsGroup = endsGroup,
            )
        }
        // The result has one entry per message, plus a date separator before each change of
        // formatted date.
        return result
    }

    private companion object {
        /**
         * This is the pause between the end of one poll and the start of the next, in
         * milliseconds.
         */
        const val POLL_INTERVAL_MS = 4000L
        /**
         * The quick replies are picked by side when each Content is built.
         */
        val SELLER_REPLIES = listOf("Заказ принят", "Заказ готов", "Уточните, пожалуйста, детали")
        val CUSTOMER_REPLIES = listOf("Спасибо!", "Когда будет готов?", "Уточните, пожалуйста")
    }
}
