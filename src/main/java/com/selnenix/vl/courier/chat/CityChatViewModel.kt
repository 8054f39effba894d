/*
 * Drives a city-wide courier chat screen. A polling loop fetches the latest page every two seconds
 * and merges it into allMessages. From that it rebuilds a newest-first list of date separators, an
 * unread marker and grouped message rows, which it publishes through uiState. User actions such as
 * sending text or a photo, toggling push or paging back first set a busy flag in the Content
 * state, run the network call on the IO dispatcher, then switch to the main dispatcher, where a
 * matching handler clears the flag or sets errorBanner. Sent text shows at once as a local message
 * with a negative id until a poll returns a matching own message.
 */
package com.selnenix.vl.courier.chat

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.CourierCityChatMessageDto
import com.selnenix.vl.CourierMobileApi
import com.selnenix.vl.FoodDateTime
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Every action reads _uiState.value as Content and returns early otherwise, so actions made before
 * the first successful poll do nothing.
 */
class CityChatViewModel(
    application: Application,
    val userId: Int,
) : AndroidViewModel(application) {

    /**
     * Starts as Loading and becomes Content on the first successful poll; being internal,
     * same-module code can set it directly.
     */
    internal val _uiState = MutableStateFlow<CityChatUiState>(CityChatUiState.Loading)
    val uiState: StateFlow<CityChatUiState> = _uiState

    private val _inputText = MutableStateFlow("")
    val inputText: StateFlow<String> = _inputText

    private val _emojiPanelVisible = MutableStateFlow(false)
    val emojiPanelVisible: StateFlow<Boolean> = _emojiPanelVisible

    /**
     * Server messages merged from polls and older pages; buildGroupedItems always places
     * optimisticMessages after them.
     */
    internal var allMessages: List<CourierCityChatMessageDto> = emptyList()
    /**
     * Local messages shown before the server confirms them; an entry leaves when a poll returns an
     * own message with the same text within five seconds, or when its send fails.
     */
    internal var optimisticMessages: List<CourierCityChatMessageDto> = emptyList()
    /**
     * Decremented on each send, so local ids run -1, -2, -3 and never clash with each other;
     * buildGroupedItems flags any id below zero as optimistic.
     */
    private var optimisticIdCounter: Int = -1
    /**
     * Stops poll runs from overlapping; it is cleared in finally, so a failed fetch does not block
     * later polls.
     */
    private var isPollRunning = false
    private var initialLoadDone = false
    /**
     * Captured once, from the first poll that reports unread messages, then left unchanged. The
     * unread separator therefore stays in the same place for the life of this view model, even
     * after markRead moves the server's read position.
     */
    private var sessionUnreadBoundaryId: Int? = null
    private var sessionUnreadCount: Int = 0
    private var typingJob: Job? = null
    private var pollJob: Job? = null
    /**
     * Whether the last typing state sent was true; used to skip redundant false updates and to
     * decide when a true must be refreshed.
     */
    private var isTypingSent: Boolean = false
    private var lastTypingSentAtMs: Long = 0L

    init { startPolling() }

    /**
     * A second call returns early while the loop is alive. Iterations before the first successful
     * load pass silent=false; after it they pass silent=true.
     */
    fun startPolling() {
        if (pollJob?.isActive == true) return
        pollJob = viewModelScope.launch(Dispatchers.IO) {
            while (isActive) {
                poll(silent = initialLoadDone)
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    /**
     * Cancels the loop and separately tells the server this user is no longer present; a failure
     * of the presence call is swallowed.
     */
    fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { CourierMobileApi.updateCityChatPresence(userId, false) }
        }
    }

    /**
     * Cancels the pending idle timer and reports not-typing right away; sendTypingState skips the
     * call if true was never sent.
     */
    fun stopTyping() {
        typingJob?.cancel()
        typingJob = null
        sendTypingState(isTyping = false)
    }

    /**
     * Fetches on the caller's dispatcher and applies all state changes inside withContext(Main).
     * Flags such as isSending, pendingPhotoUri and errorBanner are copied from the previous
     * Content, so a poll does not undo an action in progress. isLoadingOlderPage is always reset
     * to false.
     */
    internal suspend fun poll(silent: Boolean) {
        if (isPollRunning) return
        isPollRunning = true
        try {
            val page = CourierMobileApi.fetchCityChat(userId)
            withContext(Dispatchers.Main) {
                val state = (_uiState.value as? CityChatUiState.Content)
                // Keeps an old message only if every fetched id is greater than it, then appends
                // the page. Example: held ids 1–10 and page 8–12 give 1–7 followed by 8–12. An
                // empty page keeps everything.
                allMessages = allMessages.filter { old -> page.messages.all { it.id > old.id } } + page.messages
                // Only before the first successful load: records where unread messages began, for
                // the separator.
                if (!initialLoadDone && page.unreadCount > 0) {
                    sessionUnreadBoundaryId = page.lastReadMessageId
                    sessionUnreadCount = page.unreadCount
                }
                // Matches on text, own authorship and a five-second window; an unparsable
                // timestamp on either side counts as a match.
                optimisticMessages = optimisticMessages.filter { opt ->
                    page.messages.none { it.text == opt.text && it.isMine && isWithinFiveSeconds(opt.createdAt, it.createdAt) }
                }
                val items = buildGroupedItems(allMessages, optimisticMessages)
                val unreadKey = items.firstOrNull { it is GroupedChatItem.UnreadSeparator }?.listKey
                // isAtOldestPage is computed only on the first load; for example, a total of 30
                // with 30 messages returned gives true. Afterwards the stored value is kept, and
                // only onOlderPageLoaded changes it.
                _uiState.value = CityChatUiState.Content(
                    cityName = page.serviceCityName,
                    participantCount = page.participantCount,
                    onlineCount = page.onlineCount,
                    typingUserNames = page.typingUserNames.filter { it.isNotBlank() },
                    pushEnabled = page.pushEnabled,
                    items = items,
                    isAtOldestPage = state?.isAtOldestPage
                        ?: (page.total <= page.messages.size),
                    oldestLoadedId = allMessages.minOfOrNull { it.id },
                    isLoadingOlderPage = false,
                    isSending = state?.isSending ?: false,
                    isPushUpdating = state?.isPushUpdating ?: false,
                    pendingPhotoUri = state?.pendingPhotoUri,
                    isPhotoUploading = state?.isPhotoUploading ?: false,
                    errorBanner = state?.errorBanner,
                    firstUnreadKey = unreadKey,
                )
                if (!initialLoadDone) initialLoadDone = true
                // Reports everything up to the newest message as read after each successful poll,
                // without waiting for the result.
                page.lastMessageId?.let { markRead(it) }
            }
        } catch (ex: Exception) {
            withContext(Dispatchers.Main) { onPollFailed(silent, ex) }
        } finally { isPollRunning = false }
    }

    /**
     * Requests 40 messages older than the smallest loaded id. isLoadingOlderPage blocks repeated
     * calls and is cleared by either result handler, and also by the next poll.
     */
    fun loadOlderPage() {
        val state = _uiState.value as? CityChatUiState.Content ?: return
        if (state.isAtOldestPage || state.isLoadingOlderPage) return
        val beforeId = state.oldestLoadedId ?: return
        _uiState.value = state.copy(isLoadingOlderPage = true)
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching { CourierMobileApi.fetchCityChat(userId, 40, beforeId) }
            result.onSuccess { page ->
                withContext(Dispatchers.Main) { onOlderPageLoaded(page) }
            }
            result.onFailure { withContext(Dispatchers.Main) { onOlderPageFailed() } }
        }
    }

    fun onInputChanged(text: String) {
        _inputText.value = text
        // Any non-blank input counts as typing; clearing the field reports that typing stopped.
        onTypingChanged(isTyping = text.isNotBlank())
    }
    fun appendEmoji(emoji: String) {
        _inputText.value = _inputText.value + emoji
        onTypingChanged(isTyping = _inputText.value.isNotBlank())
    }
    fun toggleEmojiPanel() { _emojiPanelVisible.value = !_emojiPanelVisible.value }
    fun dismissEmojiPanel() { _emojiPanelVisible.value = false }

    /**
     * Trims the input, ignores blank text and allows one text send at a time through isSending;
     * the photo path uses its own flag.
     */
    fun sendText() {
        val text = _inputText.value.trim()
        if (text.isBlank()) return
        val state = _uiState.value as? CityChatUiState.Content ?: return
        if (state.isSending) return

        // Post-decrement: the first message gets -1 and the counter moves to -2.
        val optId = optimisticIdCounter--
        val optMsg = CourierCityChatMessageDto(
            optId, 0, userId,
            null, null, text, null,
            null, null, true, 0, false, null,
        )
        // Shown immediately; the input is cleared before the request so the user can keep typing.
        optimisticMessages = optimisticMessages + optMsg
        _inputText.value = ""
        val items = buildGroupedItems(allMessages, optimisticMessages)
        val unreadKey = items.firstOrNull { it is GroupedChatItem.UnreadSeparator }?.listKey
        _uiState.value = state.copy(
            isSending = true, items = items, errorBanner = null,
            firstUnreadKey = unreadKey,
        )
        // Sending a message ends the typing indicator.
        sendTypingState(isTyping = false)

        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching {
                CourierMobileApi.sendCityChatMessage(userId, text, null)
            }
            result.onSuccess { withContext(Dispatchers.Main) { onMessageSent() } }
            // The text is put back only if the user has not typed something new since; the
            // matching optimistic entry is removed by its id.
            result.onFailure { withContext(Dispatchers.Main) { if (_inputText.value.isEmpty()) _inputText.value = text; onMessageFailed(it, optId) } }
        }
    }

    fun setPendingPhoto(uri: Uri?) {
        val state = _uiState.value as? CityChatUiState.Content ?: return
        _uiState.value = state.copy(pendingPhotoUri = uri)
    }

    /**
     * Reads, downscales and re-encodes the image, uploads it, then sends a message carrying the
     * caption and the uploaded photo. A failure at any step lands in onPhotoFailed.
     * pendingPhotoUri is cleared up front, so a failed upload does not restore the selection.
     */
    fun sendPhoto(uri: Uri, caption: String) {
        val state = _uiState.value as? CityChatUiState.Content ?: return
        if (state.isPhotoUploading) return
        _uiState.value = state.copy(isPhotoUploading = true, pendingPhotoUri = null, errorBanner = null)

        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching {
                val imageBytes = prepareImageBytes(uri)
                val uploadedPhoto = CourierMobileApi.uploadCityChatPhoto(
                    userId, "courier_chat_photo.jpg",
                    "image/jpeg", imageBytes,
                )
                CourierMobileApi.sendCityChatMessage(userId, caption, uploadedPhoto)
            }
            result.onSuccess { withContext(Dispatchers.Main) { onPhotoSent() } }
            result.onFailure { withContext(Dispatchers.Main) { onPhotoFailed(it) } }
        }
    }

    /**
     * On success, the value returned by the server, not the requested one, becomes pushEnabled. On
     * failure, pushEnabled is left unchanged and only the banner is set.
     */
    fun updatePushSetting(enabled: Boolean) {
        val state = _uiState.value as? CityChatUiState.Content ?: return
        if (state.isPushUpdating) return
        _uiState.value = state.copy(isPushUpdating = true)

        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching {
                CourierMobileApi.updateCityChatSettings(userId, enabled)
            }
            result.onSuccess { withContext(Dispatchers.Main) { onPushSettingUpdated(it) } }
            result.onFailure { withContext(Dispatchers.Main) { onPushSettingFailed(enabled, it) } }
        }
    }

    fun dismissErrorBanner() {
        val state = _uiState.value as? CityChatUiState.Content ?: return
        _uiState.value = state.copy(errorBanner = null)
    }

    /**
     * Each keystroke restarts the 2.5 s idle timer, and true is sent on the first keystroke and
     * then at most once per 3 s. Example: keys at 0, 1, 2 and 3.5 s send true at 0 and at 3.5 s;
     * if typing then stops, false is sent at 6 s.
     */
    private fun onTypingChanged(isTyping: Boolean) {
        typingJob?.cancel()
        typingJob = null
        if (!isTyping) {
            sendTypingState(isTyping = false)
            return
        }
        val now = System.currentTimeMillis()
        if (!isTypingSent || now - lastTypingSentAtMs > TYPING_REFRESH_INTERVAL_MS) {
            sendTypingState(isTyping = true)
        }
        typingJob = viewModelScope.launch {
            delay(TYPING_IDLE_TIMEOUT_MS)
            sendTypingState(isTyping = false)
        }
    }

    private fun sendTypingState(isTyping: Boolean) {
        // Non-positive user ids never report typing.
        if (userId <= 0) return
        // Avoids sending false when the server was never told true.
        if (!isTyping && !isTypingSent) return
        isTypingSent = isTyping
        lastTypingSentAtMs = System.currentTimeMillis()
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                CourierMobileApi.updateCityChatTyping(userId, isTyping)
            }
        }
    }

    /**
     * Failures are ignored; the next successful poll calls this again.
     */
    private fun markRead(lastMessageId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { CourierMobileApi.markCityChatRead(userId, lastMessageId) }
        }
    }

    /**
     * Sets the banner only when the poll was not silent and the state is already Content.
     */
    private fun onPollFailed(silent: Boolean, ex: Exception) {
        if (silent) return
        val state = _uiState.value as? CityChatUiState.Content ?: return
        _uiState.value = state.copy(errorBanner = ex.message)
    }

    private fun onOlderPageLoaded(page: com.selnenix.vl.CourierCityChatPageDto) {
        val state = _uiState.value as? CityChatUiState.Content ?: return
        // Prepends the older page, drops duplicate ids keeping the first copy, and sorts ascending
        // by id.
        allMessages = (page.messages + allMessages).distinctBy { it.id }.sortedBy { it.id }
        val items = buildGroupedItems(allMessages, optimisticMessages)
        // The oldest page is reached when the page is empty or the loaded count reaches the total;
        // with 80 loaded of 100, paging stays available.
        _uiState.value = state.copy(
            items = items,
            isAtOldestPage = page.messages.isEmpty() || allMessages.size >= page.total,
            oldestLoadedId = allMessages.minOfOrNull { it.id },
            isLoadingOlderPage = false,
        )
    }

    private fun onOlderPageFailed() {
        val state = _uiState.value as? CityChatUiState.Content ?: return
        _uiState.value = state.copy(isLoadingOlderPage = false)
    }

    private fun onMessageSent() {
        val state = _uiState.value as? CityChatUiState.Content ?: return
        _uiState.value = state.copy(isSending = false)
    }

    /**
     * The optimistic entry is removed before the Content check, so it is dropped even if the state
     * is no longer Content.
     */
    private fun onMessageFailed(ex: Throwable, optId: Int) {
        optimisticMessages = optimisticMessages.filterNot { it.id == optId }
        val state = _uiState.value as? CityChatUiState.Content ?: return
        val items = buildGroupedItems(allMessages, optimisticMessages)
        _uiState.value = state.copy(isSending = false, items = items, errorBanner = ex.message)
    }

    private fun onPhotoSent() {
        val state = _uiState.value as? CityChatUiState.Content ?: return
        _uiState.value = state.copy(isPhotoUploading = false)
    }

    private fun onPhotoFailed(ex: Throwable) {
        val state = _uiState.value as? CityChatUiState.Content ?: return
        _uiState.value = state.copy(isPhotoUploading = false, errorBanner = ex.message)
    }

    private fun onPushSettingUpdated(result: com.selnenix.vl.CourierCityChatSettingsDto) {
        val state = _uiState.value as? CityChatUiState.Content ?: return
        _uiState.value = state.copy(isPushUpdating = false, pushEnabled = result.pushEnabled)
    }

    private fun onPushSettingFailed(enabled: Boolean, ex: Throwable) {
        val state = _uiState.value as? CityChatUiState.Content ?: return
        _uiState.value = state.copy(isPushUpdating = false, errorBanner = ex.message)
    }

    /**
     * Walks server messages, then optimistic ones, building items oldest-first, and reverses them
     * at the end. In the returned list, each date separator therefore comes after its day's
     * messages, and the unread separator comes after the first unread message.
     */
    internal fun buildGroupedItems(
        messages: List<CourierCityChatMessageDto>,
        optimistic: List<CourierCityChatMessageDto>,
    ): List<GroupedChatItem> {
        val source = messages + optimistic
        val result = mutableListOf<GroupedChatItem>()
        var lastDateKey = ""
        var unreadSeparatorInserted = false

        source.forEachIndexed { index, msg ->
            val prev = source.getOrNull(index - 1)
            val next = source.getOrNull(index + 1)
            // A timestamp that fails to format yields an empty key, which adds no separator and
            // leaves the previous day in force.
            val dateKey = safeFormatDate(msg.createdAt, "yyyyMMdd")
            if (dateKey.isNotBlank() && dateKey != lastDateKey) {
                result += GroupedChatItem.DateSeparator(safeFormatDate(msg.createdAt, "dd.MM.yyyy"))
                lastDateKey = dateKey
            }
            val boundaryId = sessionUnreadBoundaryId
            // Inserted at most once, before the first message from someone else whose id is above
            // the saved boundary; own messages never trigger it.
            if (!unreadSeparatorInserted && boundaryId != null && msg.id > boundaryId && !msg.isMine) {
                result += GroupedChatItem.UnreadSeparator(sessionUnreadCount)
                unreadSeparatorInserted = true
            }
            // A group breaks when the sender changes or two neighbours are more than 12 minutes
            // apart; unparsable times count as close. Example: the same sender at 10:00 and 10:13
            // starts a new group at 10:13.
            val isFirstInGroup = prev == null ||
                prev.senderUserId != msg.senderUserId ||
                !isCloseInTime(prev.createdAt, msg.createdAt, GROUP_TIME_GAP_MINUTES)
            val isLastInGroup = next == null ||
                next.senderUserId != msg.senderUserId ||
                !isCloseInTime(msg.createdAt, next.createdAt, GROUP_TIME_GAP_MINUTES)
            // Photo messages are never shown as emoji-only, even if the caption qualifies.
            val emojiOnly = emojiOnlyInfo(msg.text)
            result += GroupedChatItem.CityMessage(
                message = msg,
                startsGroup = isFirstInGroup,
                endsGroup = isLastInGroup,
                isOptimistic = msg.id < 0,
                emojiOnly = emojiOnly != null && msg.photoUrl == null,
                emojiCount = emojiOnly?.count ?: 0,
            )
        }
        return result.reversed()
    }

    /**
     * A timestamp on either side that fails to parse counts as within the window.
     */
    private fun isWithinFiveSeconds(a: String?, b: String?): Boolean {
        val t1 = FoodDateTime.parseToInstant(a, null) ?: return true
        val t2 = FoodDateTime.parseToInstant(b, null) ?: return true
        return Duration.between(t1, t2).abs().seconds <= 5L
    }

    private fun isCloseInTime(a: String?, b: String?, thresholdMinutes: Long): Boolean {
        val t1 = FoodDateTime.parseToInstant(a, null) ?: return true
        val t2 = FoodDateTime.parseToInstant(b, null) ?: return true
        return Duration.between(t1, t2).abs().toMinutes() <= thresholdMinutes
    }

    /**
     * Swallows formatting exceptions and turns a null result into an empty string.
     */
    private fun safeFormatDate(raw: String?, pattern: String): String =
        runCatching { FoodDateTime.format(raw, null, pattern) }.getOrNull().orEmpty()

    private data class EmojiOnlyInfo(val count: Int)

    /**
     * Skips whitespace and rejects the text on any code point outside isEmojiCodePoint. Only code
     * points in isBaseEmojiCodePoint add to the count, so accepted non-base code points join
     * sequences without counting. Returns null for blank text or when nothing was counted.
     */
    private fun emojiOnlyInfo(text: String?): EmojiOnlyInfo? {
        val value = text?.trim().orEmpty()
        if (value.isBlank()) return null
        var index = 0
        var count = 0
        while (index < value.length) {
            // Advances by one or two chars, so a surrogate pair is read as a single code point.
            val cp = value.codePointAt(index); index += Character.charCount(cp)
            if (Character.isWhitespace(cp)) continue
            if (!isEmojiCodePoint(cp)) return null
            if (isBaseEmojiCodePoint(cp)) count += 1
        }
        return if (count > 0) EmojiOnlyInfo(count = count) else null
    }

    private fun isEmojiCodePoint(cp: Int): Boolean =
        isBaseEmojiCodePoint(cp) || cp == 0x200D || cp == 0xFE0F || cp == 0x20E3 || cp in 0x1F3FB..0x1F3FF

    private fun isBaseEmojiCodePoint(cp: Int): Boolean =
        cp in 0x1F300..0x1FAFF || cp in 0x2600..0x27BF || cp in 0x2300..0x23FF

    /**
     * Reads the whole stream into memory, measures it with a bounds-only decode, then decodes a
     * subsampled bitmap, applies the EXIF rotation and re-encodes it as JPEG at quality 86.
     */
    private fun prepareImageBytes(uri: Uri): ByteArray {
        val sourceBytes = getApplication<Application>().contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: error("Не удалось открыть файл")
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(sourceBytes, 0, sourceBytes.size, bounds)
        val maxEdge = 1600
        var inSampleSize = 1
        // Doubles the sample size until both edges fit within 1600. Example: 4000×3000 tries 1
        // (4000), then 2 (2000), and stops at 4, giving 1000×750.
        while (bounds.outWidth / inSampleSize > maxEdge || bounds.outHeight / inSampleSize > maxEdge) inSampleSize *= 2
        val options = BitmapFactory.Options().apply { this.inSampleSize = inSampleSize.coerceAtLeast(1) }
        val bitmap = BitmapFactory.decodeByteArray(sourceBytes, 0, sourceBytes.size, options) ?: error("Не удалось декодировать изображение")
        val rotated = rotateByExif(bitmap, sourceBytes)
        val compressed = ByteArrayOutputStream().also { stream ->
            rotated.compress(Bitmap.CompressFormat.JPEG, 86, stream)
        }
        // rotateByExif returns its input when no rotation is needed, so the source is recycled
        // separately only when a new bitmap was created; compression finishes before either one is
        // recycled.
        if (rotated !== bitmap) bitmap.recycle()
        rotated.recycle()
        return compressed.toByteArray()
    }

    /**
     * Applies only the three plain rotations; other orientation values, and EXIF that cannot be
     * read, return the bitmap unchanged.
     */
    private fun rotateByExif(bitmap: Bitmap, rawBytes: ByteArray): Bitmap {
        val exif = runCatching { ExifInterface(ByteArrayInputStream(rawBytes)) }.getOrNull() ?: return bitmap
        val degrees = when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        if (degrees == 0f) return bitmap
        val matrix = Matrix().apply { postRotate(degrees) }
        // Filtering is on, and width and height swap for 90 and 270 degrees.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Timing values are in milliseconds, except the group gap, which is in minutes.
     */
    companion object {
        private const val POLL_INTERVAL_MS = 2000L
        private const val TYPING_IDLE_TIMEOUT_MS = 2500L
        private const val TYPING_REFRESH_INTERVAL_MS = 3000L
        private const val GROUP_TIME_GAP_MINUTES = 12L

        /**
         * Public, fixed list of 13 emoji strings.
         */
        val QUICK_EMOJIS = listOf(
            "\uD83D\uDC4D", "\uD83D\uDE4F", "\uD83D\uDD25", "\uD83D\uDE02", "\uD83D\uDE42",
            "\uD83D\uDC4C", "\uD83D\uDE97", "\uD83D\uDEB4", "\uD83C\uDFC3", "\uD83D\uDCE6",
            "\u2705", "\u26A0\uFE0F", "\u2764\uFE0F",
        )
    }

    /**
     * Needed because the view model takes a userId constructor argument; create ignores modelClass
     * and always builds a CityChatViewModel, hence the unchecked cast.
     */
    class Factory(
        private val application: Application,
        private val userId: Int,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            CityChatViewModel(application, userId) as T
    }
}
