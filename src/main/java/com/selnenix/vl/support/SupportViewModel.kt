/*
 * Drives a support chat screen by polling a support server and exposing the result as one
 * observable UI state. Construction triggers an initial load and a three-second polling loop, both
 * of which rebuild the state through refresh. Whichever chat is selected is tracked in
 * selectedChatId, so results fetched for a stale selection are dropped. Sends, photo uploads,
 * assignment and closing all call SupportApi on the IO dispatcher, then apply their results on the
 * main thread by copying the current Content state. Most of them finish with a silent refresh.
 */
package com.selnenix.vl.support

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
import com.selnenix.vl.auth.AuthRepositoryImpl
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the screen state and the chat selection. Each state write happens on the main thread,
 * either directly in a public method or inside withContext(Dispatchers.Main).
 */
class SupportViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Starts as Loading and is replaced by Error only on a non-silent or initial load failure.
     * Most other updates copy an existing Content and do nothing when the state is not Content.
     */
    private val _uiState = MutableStateFlow<SupportUiState>(SupportUiState.Loading)
    val uiState: StateFlow<SupportUiState> = _uiState

    /**
     * Kept so that startPolling does not start a second loop and stopPolling can cancel the
     * running one.
     */
    private var pollJob: Job? = null
    /**
     * Read before each refresh and compared again when the result arrives, so every method that
     * changes the selection makes older in-flight loads discard their results.
     */
    private var selectedChatId: Int? = null

    init {
        refresh(initial = true, silent = false)
        startPolling()
    }

    fun startPolling() {
        // Calling this while a loop is already running is a no-op, so it can be called again after
        // resume without doubling the polling rate.
        if (pollJob?.isActive == true) return
        pollJob = viewModelScope.launch(Dispatchers.IO) {
            // The delay comes before the fetch because init has already issued the first refresh
            // itself.
            while (isActive) {
                delay(3000)
                refresh(initial = false, silent = true)
            }
        }
    }

    fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
    }

    fun refresh(initial: Boolean = false, silent: Boolean = false) {
        // The selection is captured before switching threads so the result can later be checked
        // against a selection that may have changed meanwhile.
        val requestedId = selectedChatId
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                val me = SupportApi.me()
                // Admins and operators get the full chat list plus the selected chat's detail. Any
                // other user gets no list, only their requested chat or, failing that, the first
                // chat returned by chats(limit = 1, active = false).
                if (me.isAdmin || me.isOperator) {
                    val items = SupportApi.chats().items
                    val selected = requestedId?.let { SupportApi.chat(it) }
                    Triple(me, items, selected)
                } else {
                    val userChatId = requestedId
                        ?: SupportApi.chats(limit = 1, active = false).items.firstOrNull()?.id
                    val userChat = userChatId?.let { SupportApi.chat(it) }
                    Triple(me, emptyList(), userChat)
                }
            }.onSuccess { (me, chats, chat) ->
                withContext(Dispatchers.Main) {
                    // A result fetched for a selection the user has since changed is dropped.
                    if (selectedChatId != requestedId) return@withContext
                    // Keeps the previous selection when the load returned no chat, for example a
                    // regular user with no chats yet.
                    selectedChatId = chat?.chat?.id ?: selectedChatId
                    // Typed text and the sending flag survive a refresh, so a poll that lands
                    // mid-typing or mid-send does not wipe the input or re-enable sending.
                    val inputText = (_uiState.value as? SupportUiState.Content)?.inputText.orEmpty()
                    val sending = (_uiState.value as? SupportUiState.Content)?.isSending == true
                    _uiState.value = SupportUiState.Content(
                        me = me,
                        chats = chats,
                        selectedChat = chat,
                        inputText = inputText,
                        isSending = sending,
                        isLoadingChat = false,
                        error = null
                    )
                    // Each load that has messages reports the newest one as read, so polling while
                    // a chat is open keeps its read marker current.
                    chat?.messages?.lastOrNull()?.let { last ->
                        markRead(chat.chat!!.id, last.id)
                    }
                }
            }.onFailure { error ->
                withContext(Dispatchers.Main) {
                    // Background poll failures keep the existing content and show only an error
                    // field. A failed first load, or any failure while still Loading, switches the
                    // screen to Error.
                    if (silent && !initial && _uiState.value !is SupportUiState.Loading) {
                        // If the state is already Error, a failed poll leaves it unchanged.
                        val content = _uiState.value as? SupportUiState.Content ?: return@withContext
                        _uiState.value = content.copy(error = error.message, isLoadingChat = false)
                    } else {
                        // Falls back to a fixed message when the exception carries none.
                        _uiState.value = SupportUiState.Error(error.message ?: "Не удалось загрузить техподдержку")
                    }
                }
            }
        }
    }

    fun openChat(chatId: Int) {
        // Set synchronously before the fetch so any refresh already in flight for the old chat
        // discards its result.
        selectedChatId = chatId
        val current = _uiState.value as? SupportUiState.Content
        if (current != null) _uiState.value = current.copy(isLoadingChat = true)
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { SupportApi.chat(chatId) }
                .onSuccess { chat ->
                    withContext(Dispatchers.Main) {
                        val content = _uiState.value as? SupportUiState.Content ?: return@withContext
                        // Opening a chat clears the input, so text typed for one chat is not sent
                        // to another.
                        _uiState.value = content.copy(selectedChat = chat, isLoadingChat = false, inputText = "")
                        chat.messages?.lastOrNull()?.let { last -> markRead(chat.chat!!.id, last.id) }
                    }
                }
                .onFailure { error ->
                    withContext(Dispatchers.Main) {
                        val content = _uiState.value as? SupportUiState.Content ?: return@withContext
                        _uiState.value = content.copy(error = error.message, isLoadingChat = false)
                    }
                }
        }
    }

    fun clearSelectedChat() {
        selectedChatId = null
        val content = _uiState.value as? SupportUiState.Content ?: return
        // The error is cleared too, so going back to the list does not show an error from the
        // closed chat.
        _uiState.value = content.copy(selectedChat = null, inputText = "", error = null)
    }

    fun onInputChanged(text: String) {
        val content = _uiState.value as? SupportUiState.Content ?: return
        _uiState.value = content.copy(inputText = text)
    }

    /**
     * A text-only message. sendInternal ignores it when the trimmed input is blank.
     */
    fun send() = sendInternal(null)

    fun sendPhoto(uri: Uri) {
        val content = _uiState.value as? SupportUiState.Content ?: return
        // The trimmed text is captured now because the input is cleared while the upload runs.
        val text = content.inputText.trim()
        if (content.isSending) return
        // Marking isSending blocks send and a second sendPhoto until the upload finishes.
        _uiState.value = content.copy(isSending = true, inputText = "", error = null)
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                val bytes = prepareImageBytes(uri)
                SupportApi.uploadPhoto("support_photo.jpg", "image/jpeg", bytes).attachmentUrl
            }.onSuccess { attachmentUrl ->
                withContext(Dispatchers.Main) {
                    val latest = _uiState.value as? SupportUiState.Content ?: return@withContext
                    // isSending must be reset and the text restored before sendInternal runs,
                    // because it returns early while isSending is true and reads its text from
                    // inputText.
                    _uiState.value = latest.copy(isSending = false, inputText = text)
                    sendInternal(attachmentUrl)
                }
            }.onFailure { error ->
                withContext(Dispatchers.Main) {
                    val latest = _uiState.value as? SupportUiState.Content ?: return@withContext
                    // On upload failure the captured text goes back into the input so it is not
                    // lost.
                    _uiState.value = latest.copy(isSending = false, inputText = text, error = error.message)
                }
            }
        }
    }

    private fun sendInternal(attachmentUrl: String?) {
        val content = _uiState.value as? SupportUiState.Content ?: return
        // A null id means no chat is selected yet, so the message goes through sendMyChatMessage
        // and the server picks or creates the caller's chat.
        val chatId = content.selectedChat?.chat?.id
        val text = content.inputText.trim()
        // At least some text or an attachment is required. A photo alone, with an empty input, is
        // still sent.
        if (text.isBlank() && attachmentUrl.isNullOrBlank()) return
        if (content.isSending) return
        _uiState.value = content.copy(isSending = true, inputText = "", error = null)
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                if (chatId != null) SupportApi.sendMessage(chatId, text, attachmentUrl)
                else SupportApi.sendMyChatMessage(text, attachmentUrl)
            }.onSuccess { chat ->
                withContext(Dispatchers.Main) {
                    // Adopting the returned chat id lets the following refresh keep this chat
                    // selected, including a chat that was just created by sendMyChatMessage.
                    selectedChatId = chat.chat!!.id
                    val latest = _uiState.value as? SupportUiState.Content ?: return@withContext
                    _uiState.value = latest.copy(isSending = false, selectedChat = chat)
                    refresh(initial = false, silent = true)
                }
            }.onFailure { error ->
                withContext(Dispatchers.Main) {
                    val latest = _uiState.value as? SupportUiState.Content ?: return@withContext
                    // On failure the trimmed text is put back so the user can retry.
                    _uiState.value = latest.copy(isSending = false, inputText = text, error = error.message)
                }
            }
        }
    }

    fun assignSelectedToMe() {
        // Does nothing when no chat is selected. Unlike sending, there is no in-progress guard, so
        // repeated taps issue repeated requests.
        val chat = (_uiState.value as? SupportUiState.Content)?.selectedChat?.chat ?: return
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { SupportApi.assignToMe(chat.id) }.onSuccess { detail ->
                withContext(Dispatchers.Main) {
                    selectedChatId = detail.chat!!.id
                    val content = _uiState.value as? SupportUiState.Content ?: return@withContext
                    _uiState.value = content.copy(selectedChat = detail)
                    // A silent refresh updates the chat list so it shows the new assignment.
                    refresh(initial = false, silent = true)
                }
            }.onFailure { error ->
                withContext(Dispatchers.Main) {
                    val content = _uiState.value as? SupportUiState.Content ?: return@withContext
                    _uiState.value = content.copy(error = error.message)
                }
            }
        }
    }

    fun closeSelected() {
        val chat = (_uiState.value as? SupportUiState.Content)?.selectedChat?.chat ?: return
        viewModelScope.launch(Dispatchers.IO) {
            // The status is sent as the literal string "closed". The returned detail replaces the
            // selected chat, and a silent refresh follows.
            runCatching { SupportApi.setStatus(chat.id, "closed") }.onSuccess { detail ->
                withContext(Dispatchers.Main) {
                    val content = _uiState.value as? SupportUiState.Content ?: return@withContext
                    _uiState.value = content.copy(selectedChat = detail)
                    refresh(initial = false, silent = true)
                }
            }.onFailure { error ->
                withContext(Dispatchers.Main) {
                    val content = _uiState.value as? SupportUiState.Content ?: return@withContext
                    _uiState.value = content.copy(error = error.message)
                }
            }
        }
    }

    /**
     * Fire-and-forget: any failure is caught by runCatching and ignored, so read markers never put
     * an error on screen.
     */
    private fun markRead(chatId: Int, lastMessageId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { SupportApi.markRead(chatId, lastMessageId) }
        }
    }

    private fun prepareImageBytes(uri: Uri): ByteArray {
        val resolver = getApplication<Application>().contentResolver
        // The whole file is read into memory once, so the bounds pass, the real decode and the
        // EXIF read all use the same bytes.
        val compressed = resolver.openInputStream(uri)?.use { it.readBytes() }
            ?: error("Не удалось открыть файл")
        // With inJustDecodeBounds set, only the dimensions are read into outWidth and outHeight,
        // and no pixels are allocated.
        val original = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(compressed, 0, compressed.size, original)
        val maxSide = 1600
        var scale = 1
        // Double the sample size until both sides fit within maxSide
        while (original.outWidth / scale > maxSide || original.outHeight / scale > maxSide) scale *= 2
        val bitmap = BitmapFactory.decodeByteArray(
            compressed,
            0,
            compressed.size,
            BitmapFactory.Options().apply { inSampleSize = scale.coerceAtLeast(1) }
        ) ?: error("Не удалось декодировать изображение")
        // Orientation is read from the original bytes because the decoded Bitmap carries no EXIF
        // data.
        val oriented = rotateByExif(bitmap, compressed)
        val output = ByteArrayOutputStream()
        // Re-encoding at quality 86 drops the original metadata, which is why the rotation has to
        // be applied to the pixels first.
        oriented.compress(Bitmap.CompressFormat.JPEG, 86, output)
        // When no rotation happened, oriented and bitmap are the same object, and it is recycled
        // only once, on the next line.
        if (oriented !== bitmap) bitmap.recycle()
        oriented.recycle()
        return output.toByteArray()
    }

    private fun rotateByExif(bitmap: Bitmap, bytes: ByteArray): Bitmap {
        // If the EXIF data cannot be parsed, the image is returned unrotated rather than failing
        // the upload.
        val exif = runCatching { ExifInterface(ByteArrayInputStream(bytes)) }.getOrNull() ?: return bitmap
        // Only the three pure rotations are handled. Mirrored orientations and a missing tag map
        // to 0 and leave the image unchanged.
        val degrees = when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        if (degrees == 0f) return bitmap
        val matrix = Matrix().apply { postRotate(degrees) }
        // Builds a new rotated bitmap with filtering enabled. For 90 or 270 degrees the width and
        // height are swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Credentials have to reach SupportApi before the ViewModel exists, because its init block
     * starts loading right away.
     */
    class Factory(private val application: Application) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The support server knows the caller by the account's session.
            AuthRepositoryImpl(application).let { SupportApi.setAuthCredentials(it.accessToken, it.webSessionCookie) }
            return SupportViewModel(application) as T
        }
    }
}
