/*
 * Runs a request chat screen by polling the server every four seconds and turning each fetched
 * chat into an immutable UI state with grouped message items and quick replies. The ViewModel owns
 * two state flows, uiState and inputText. startPolling runs a loop on the IO dispatcher that calls
 * poll, which fetches through CourierMobileApi and then switches to Main to rebuild Content,
 * carrying over in-flight flags and the error banner. Sending a message or changing phone
 * visibility sets a busy flag, calls the API on IO and launches a silent poll on success, while
 * chatKind picks the storefront or regular endpoints and quick replies throughout.
 */
package com.selnenix.vl.courier.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.CourierErrorUi
import com.selnenix.vl.CourierMobileApi
import com.selnenix.vl.CourierRequestChatDto
import com.selnenix.vl.CourierRequestChatMessageDto
import com.selnenix.vl.FoodDateTime
import com.selnenix.vl.OrderCallRef
import com.selnenix.vl.ordercall.OrderCallController
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the chat for one request and chat kind; initialFocusMessageId goes only into the first
 * Content state and stays in pendingFocusMessageId until consumeFocusMessageId clears it.
 */
class RequestChatViewModel(
    application: Application,
    val userId: Int,
    override val requestId: Int,
    override val chatKind: String,
    initialFocusMessageId: Int?,
) : AndroidViewModel(application), RequestChatController {

    /**
     * Carries the constructor arguments into the ViewModel; create ignores modelClass and casts,
     * so this factory must only be asked for RequestChatViewModel.
     */
    class Factory(
        private val application: Application,
        private val userId: Int,
        private val requestId: Int,
        private val chatKind: String,
        private val focusMessageId: Int?,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            RequestChatViewModel(application, userId, requestId, chatKind, focusMessageId) as T
    }

    private val _uiState = MutableStateFlow<RequestChatUiState>(RequestChatUiState.Loading)
    override val uiState: StateFlow<RequestChatUiState> = _uiState

    private val _inputText = MutableStateFlow("")
    override val inputText: StateFlow<String> = _inputText

    /**
     * The running poll loop, or null after stopPolling; startPolling checks it so repeated calls
     * do not start a second loop.
     */
    private var pollJob: Job? = null
    /**
     * Stays false until the first successful poll; it decides whether later failures are silent,
     * whether the focus id is applied and whether the error banner is cleared.
     */
    private var initialLoadDone = false
    /**
     * Prevents overlapping polls from the loop and from the extra silent polls launched after a
     * send or a phone change; it is only touched inside synchronized(this).
     */
    private var isPollRunning = false
    private var pendingFocusMessageId: Int? = initialFocusMessageId
    /**
     * Last "requestId:status" key the call controller was bound for, so bind runs once per change
     * rather than on every poll.
     */
    private var orderCallBoundStatus: String? = null

    private val orderCall = OrderCallController(application, viewModelScope)
    override val orderCallState = orderCall.state

    override fun startOrderCall()
    {
        orderCall.startCall()
    }

    init {
        startPolling()
    }

    /**
     * Resumes the call controller on every call, even when the loop is already running, and only
     * then skips starting a second loop.
     */
    fun startPolling() {
        orderCall.onResume()
        if (pollJob?.isActive == true) return
        pollJob = viewModelScope.launch(Dispatchers.IO) {
            while (isActive) {
                // initialLoadDone is read fresh on each pass, so failures before the first success
                // show the Error screen and later ones are silent.
                poll(initialLoadDone)
                // The delay starts after each poll finishes, so the real period is four seconds
                // plus the fetch time.
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
        orderCall.onPause()
    }

    private suspend fun poll(silent: Boolean) {
        // Check-and-set under the lock lets only one poll body run; a second caller returns at
        // once, so its fetch is skipped rather than queued.
        synchronized(this) {
            if (isPollRunning) return
            isPollRunning = true
        }
        try {
            val chat = if (chatKind == CHAT_KIND_STOREFRONT) {
                CourierMobileApi.fetchStorefrontRequestChat(userId, requestId)
            } else {
                CourierMobileApi.fetchRequestChat(userId, requestId)
            }
            withContext(Dispatchers.Main) {
                // The previous Content supplies isSending and isPhoneVisibilityUpdating, so a poll
                // that lands mid-request does not clear those flags.
                val current = _uiState.value as? RequestChatUiState.Content
                // On the first load the pending focus id is applied and the banner is cleared;
                // after that focus is always null and the current banner is kept.
                _uiState.value = RequestChatUiState.Content(
                    requestId = chat.requestId,
                    counterpartName = chat.counterpartName,
                    actorRole = chat.actorRole,
                    requestStatus = chat.requestStatus,
                    isReadOnly = chat.isReadOnly,
                    canSend = chat.canSend,
                    recipientPhoneVisible = chat.recipientPhoneVisibleToCourier,
                    showPhoneCard = chat.actorRole == "recipient" && chatKind == CHAT_KIND_RECIPIENT,
                    items = buildGroupedItems(chat),
                    quickReplies = resolveQuickReplies(chat),
                    isSending = current?.isSending ?: false,
                    isPhoneVisibilityUpdating = current?.isPhoneVisibilityUpdating ?: false,
                    focusMessageId = if (!initialLoadDone) pendingFocusMessageId else null,
                    errorBanner = if (initialLoadDone) current?.errorBanner else null,
                )
                if (!initialLoadDone) {
                    initialLoadDone = true
                }
                if (chat.actorRole == "recipient" && chatKind == CHAT_KIND_RECIPIENT) {
                    // Rebind the call target only when the request id or status changes.
                    val statusKey = "${chat.requestId}:${chat.requestStatus}"
                    if (orderCallBoundStatus != statusKey) {
                        orderCallBoundStatus = statusKey
                        // A server request id of zero or less falls back to the constructor's
                        // requestId; for example, chat.requestId 0 binds requestId.
                        val refId = chat.requestId.takeIf { it > 0 } ?: requestId
                        orderCall.bind(OrderCallRef.CourierRequest(refId))
                    }
                }
                // For example, unreadCount 0, lastReadMessageId 41 and lastMessageId 42 still
                // calls markRead(42); markRead itself drops null or non-positive ids.
                if (chat.unreadCount > 0 || chat.lastReadMessageId != chat.lastMessageId) {
                    markRead(chat.lastMessageId)
                }
            }
        } catch (error: Exception) {
            withContext(Dispatchers.Main) {
                // A silent failure keeps the existing Content; it still replaces the state with
                // Error while the screen is Loading.
                if (!silent || _uiState.value is RequestChatUiState.Loading) {
                    _uiState.value = RequestChatUiState.Error(
                        CourierErrorUi.message(getApplication(), error),
                    )
                }
            }
        } finally {
            // Runs on success, failure and cancellation alike, so a failed fetch never leaves
            // later polls blocked.
            synchronized(this) { isPollRunning = false }
        }
    }

    override fun onInputChanged(text: String) {
        _inputText.value = text
    }

    /**
     * Clears the id in both places so neither the current state nor a later first-load rebuild
     * shows it again.
     */
    override fun consumeFocusMessageId() {
        val current = _uiState.value as? RequestChatUiState.Content ?: return
        _uiState.value = current.copy(focusMessageId = null)
        pendingFocusMessageId = null
    }

    override fun sendMessage(prefilledText: String?) {
        val current = _uiState.value as? RequestChatUiState.Content ?: return
        if (!current.canSend || current.isSending) return
        // Non-blank prefilled text wins over typed input; for example, prefilled "  " with input
        // "hi " sends "hi", and with both blank nothing happens.
        val text = prefilledText?.trim().takeIf { !it.isNullOrBlank() }
            ?: _inputText.value.trim().takeIf { it.isNotBlank() }
            ?: return
        // Set on Main before launching, so a second tap is rejected by the isSending check above.
        _uiState.value = current.copy(isSending = true, errorBanner = null)
        // The raw input is kept for restoring on failure; the field is cleared even when a
        // prefilled reply was sent.
        val typed = _inputText.value
        _inputText.value = ""
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                if (chatKind == CHAT_KIND_STOREFRONT) {
                    CourierMobileApi.sendStorefrontRequestChatMessage(userId, requestId, text)
                } else {
                    CourierMobileApi.sendRequestChatMessage(userId, requestId, text)
                }
            }.onSuccess {
                withContext(Dispatchers.Main) {
                    // If the state has left Content, isSending is not reset and no refresh poll is
                    // launched.
                    val currentInner = _uiState.value as? RequestChatUiState.Content ?: return@withContext
                    _uiState.value = currentInner.copy(isSending = false)
                    viewModelScope.launch(Dispatchers.IO) {
                        // If a loop poll is already running, this one is dropped by the
                        // isPollRunning guard and the new message appears on the next loop pass.
                        poll(true)
                    }
                }
            }.onFailure { error ->
                withContext(Dispatchers.Main) {
                    // Restores the text only when the user has not typed something new while the
                    // send was pending.
                    if (_inputText.value.isEmpty()) _inputText.value = typed
                    val currentInner = _uiState.value as? RequestChatUiState.Content ?: return@withContext
                    _uiState.value = currentInner.copy(
                        isSending = false,
                        errorBanner = CourierErrorUi.message(getApplication(), error),
                    )
                }
            }
        }
    }

    override fun updatePhoneVisibility(visible: Boolean) {
        val current = _uiState.value as? RequestChatUiState.Content ?: return
        // Only the recipient actor can change visibility, and only one change may be in flight.
        if (current.actorRole != "recipient" || current.isPhoneVisibilityUpdating) return
        _uiState.value = current.copy(isPhoneVisibilityUpdating = true)
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                CourierMobileApi.setRecipientPhoneVisibility(userId, requestId, visible)
            }.onSuccess {
                withContext(Dispatchers.Main) {
                    // The poll is launched before the local update, and its later Content replaces
                    // recipientPhoneVisible with the server's value.
                    viewModelScope.launch(Dispatchers.IO) {
                        poll(true)
                    }
                    val currentInner = _uiState.value as? RequestChatUiState.Content ?: return@withContext
                    _uiState.value = currentInner.copy(
                        recipientPhoneVisible = visible,
                        isPhoneVisibilityUpdating = false,
                    )
                }
            }.onFailure { error ->
                withContext(Dispatchers.Main) {
                    val currentInner = _uiState.value as? RequestChatUiState.Content ?: return@withContext
                    _uiState.value = currentInner.copy(
                        recipientPhoneVisible = !visible,
                        isPhoneVisibilityUpdating = false,
                        errorBanner = CourierErrorUi.message(getApplication(), error),
                    )
                }
            }
        }
    }

    override fun dismissErrorBanner() {
        val current = _uiState.value as? RequestChatUiState.Content ?: return
        _uiState.value = current.copy(errorBanner = null)
    }

    /**
     * Fire-and-forget; failures are swallowed, and because the server's unread state stays
     * unchanged the next poll calls it again.
     */
    private fun markRead(lastMessageId: Int?) {
        if (lastMessageId == null || lastMessageId <= 0) return
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                if (chatKind == CHAT_KIND_STOREFRONT) {
                    CourierMobileApi.markStorefrontRequestChatRead(userId, requestId, lastMessageId)
                } else {
                    CourierMobileApi.markRequestChatRead(userId, requestId, lastMessageId)
                }
            }
        }
    }

    /**
     * Walks messages in server order, inserting a date separator whenever the day changes and
     * marking each message's group boundaries.
     */
    private fun buildGroupedItems(chat: CourierRequestChatDto): List<GroupedRequestItem> {
        val result = mutableListOf<GroupedRequestItem>()
        val messages = chat.messages
        var lastDateKey = ""

        messages.forEachIndexed { index, message ->
            val previous = messages.getOrNull(index - 1)
            val next = messages.getOrNull(index + 1)
            // An unparseable createdAt gives "", which adds no separator and leaves lastDateKey
            // unchanged.
            val dateKey = safeFormat(message.createdAt, "yyyyMMdd")
            if (dateKey.isNotBlank() && dateKey != lastDateKey) {
                lastDateKey = dateKey
                result.add(
                    GroupedRequestItem.DateSeparator(
                        dateLabel = safeFormat(message.createdAt, "dd.MM.yyyy"),
                    ),
                )
            }

            val startsNewGroup = previous == null || shouldStartNewGroup(previous, message)
            val endsGroup = next == null || shouldStartNewGroup(message, next)
            // For example, same-sender messages at 10:00, 10:08 and 10:12 form one group; the
            // first shows time as group start, the second because 8 minutes exceeds 5, and the
            // third as group end.
            val showTimestamp = endsGroup || previous == null || !isCloseInTime(previous, message, TIME_REPEAT_WINDOW_MINUTES)

            result.add(
                GroupedRequestItem.RequestMessage(
                    message = message,
                    authorLabel = if (startsNewGroup) resolveAuthorLabel(message, chat.actorRole) else null,
                    showTime = showTimestamp,
                    startsGroup = startsNewGroup,
                    endsGroup = endsGroup,
                ),
            )
        }

        return result
    }

    /**
     * A new group begins when ownership differs, the sender role differs ignoring case and spaces,
     * or the gap exceeds fifteen minutes.
     */
    private fun shouldStartNewGroup(previous: CourierRequestChatMessageDto, current: CourierRequestChatMessageDto): Boolean {
        if (previous.isMine != current.isMine) return true
        if (previous.senderRole.trim().lowercase() != current.senderRole.trim().lowercase()) return true
        return !isCloseInTime(previous, current, GROUP_TIME_GAP_MINUTES)
    }

    private fun isCloseInTime(
        previous: CourierRequestChatMessageDto,
        current: CourierRequestChatMessageDto,
        thresholdMinutes: Long,
    ): Boolean {
        // Unparseable timestamps count as close, so they never split a group or force a time on
        // their own.
        val left = FoodDateTime.parseToInstant(previous.createdAt, null) ?: return true
        val right = FoodDateTime.parseToInstant(current.createdAt, null) ?: return true
        // The absolute value handles out-of-order times, and toMinutes truncates, so a 15 min 59 s
        // gap still counts as 15 and stays close.
        return Duration.between(left, right).abs().toMinutes() <= thresholdMinutes
    }

    private fun resolveAuthorLabel(msg: CourierRequestChatMessageDto, actorRole: String): String {
        val context = getApplication<Application>()
        // Own messages get "Вы"; any unrecognised sender role, including blank, is labelled as the
        // recipient.
        if (msg.isMine) return "Вы"
        return when (msg.senderRole.trim().lowercase()) {
            "point", "storefront", "organization" -> "Точка"
            "courier" -> "Курьер"
            else -> "Получатель"
        }
    }

    /**
     * Status and actor role are trimmed and lowercased before matching; storefront chats give
     * replies only to courier or point actors, and every other role gets an empty list.
     */
    private fun resolveQuickReplies(chat: CourierRequestChatDto): List<String> {
        val status = chat.requestStatus.trim().lowercase()
        val actorRole = chat.actorRole.trim().lowercase()
        val isCourierContext = actorRole == "courier"
        val isPointContext = actorRole in setOf("storefront", "point", "organization")
        if (chatKind == CHAT_KIND_STOREFRONT) {
            return when {
                isCourierContext -> when (status) {
                    "picked_up", "on_the_way" -> listOf(
                        "Заказ забрал, выезжаю",
                        "Все в порядке, спасибо",
                        "Если что-то нужно уточнить, напишите",
                    )
                    "accepted", "to_pickup", "arrived_pickup" -> listOf(
                        "Подъезжаю к точке",
                        "Буду через 5 минут",
                        "Я на точке",
                        "Заказ уже готов?",
                    )
                    else -> listOf(
                        "Спасибо",
                        "Принял",
                        "На связи",
                    )
                }
                isPointContext -> {
                    when (status) {
                        "picked_up", "on_the_way" -> listOf("Спасибо, хорошей дороги", "Если что-то понадобится, напишите", "Заказ передан")
                        "accepted", "to_pickup", "arrived_pickup" -> listOf("Заказ готов", "Будет готов через 5 минут", "Подъезжайте к главному входу", "Позвоните при подъезде")
                        else -> listOf("Спасибо", "На связи", "Принято")
                    }
                }
                else -> emptyList()
            }
        }
        // Outside storefront chats, a courier actor gets courier replies and every other actor
        // role falls through to the recipient replies below.
        if (isCourierContext) {
            return when (status) {
                "picked_up" -> listOf("Я везу ваш заказ", "Буду через 5 минут", "Уточните подъезд", "Не могу дозвониться")
                "on_the_way" -> listOf("Я везу ваш заказ", "Буду через 5 минут", "Уточните подъезд", "Не могу дозвониться")
                "accepted", "to_pickup", "arrived_pickup" -> listOf("Я в пути", "Буду через 5 минут", "Немного задерживаюсь", "Уточните ориентир")
                else -> listOf("Я на месте", "Спускайтесь, пожалуйста", "Подожду 5 минут")
            }
        }
        return when (status) {
            "picked_up" -> listOf("Хорошо, жду", "Подъезжайте к подъезду", "Позвоните по приезде", "Оставьте у двери")
            "on_the_way" -> listOf("Хорошо, жду", "Подъезжайте к подъезду", "Позвоните по приезде", "Оставьте у двери")
            "accepted", "to_pickup", "arrived_pickup" -> listOf("Хорошо, жду", "Напишите, когда будете рядом", "Оставьте у двери")
            else -> listOf("Сейчас выйду", "Буду через 2 минуты", "Открою домофон", "Подождите немного")
        }
    }

    /**
     * Both a thrown exception and a null result become "", which buildGroupedItems treats as no
     * date.
     */
    private fun safeFormat(raw: String?, pattern: String): String =
        runCatching { FoodDateTime.format(raw, null, pattern) }.getOrDefault("") ?: ""

    companion object {
        /**
         * Compared with chatKind; any value other than CHAT_KIND_STOREFRONT uses the regular
         * request chat endpoints.
         */
        const val CHAT_KIND_RECIPIENT = "recipient"
        const val CHAT_KIND_STOREFRONT = "storefront"
        private const val POLL_INTERVAL_MS = 4000L
        private const val TIME_REPEAT_WINDOW_MINUTES = 5L
        private const val GROUP_TIME_GAP_MINUTES = 15L
    }
}
