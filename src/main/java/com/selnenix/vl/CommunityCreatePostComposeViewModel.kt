package com.selnenix.vl

import android.app.Application
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.AndroidViewModel
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.auth.AuthState

/**
 * New post: text with **bold**, _italic_ and <u>underline</u> markers, up to 5 photos, anonymous or
 * not. A moderator whose rights allow it publishes an official post instead (title, category,
 * comments, pin, push, expiry). Photos are uploaded one by one, then the post is created.
 */
class CommunityCreatePostComposeViewModel(application: Application) : AndroidViewModel(application) {
    private val authRepository = AuthRepositoryImpl(application.applicationContext)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val userId: Int =
        (authRepository.getCachedAuthState() as? AuthState.Authorized)?.profile?.id?.toInt()?.takeIf { it > 0 } ?: 0

    var uiState by mutableStateOf(CommunityCreatePostUiState(authRequired = userId <= 0))
        private set

    init {
        // Official posting is offered only when the server grants it to this user.
        if (userId > 0) Thread {
            val access = runCatching { CommunityApi.fetchModerationAccess(userId) }.getOrNull() ?: return@Thread
            mainHandler.post {
                uiState = uiState.copy(
                    canPublishOfficial = access.canPublishOfficial,
                    canPinOfficial = access.canPinOfficial,
                    canSendOfficialPush = access.canSendOfficialPush,
                )
            }
        }.start()
    }

    fun setText(value: TextFieldValue) {
        val before = value.text.take(value.selection.min)
        // A style is active when the cursor stands after an opening marker that is not closed yet.
        uiState = uiState.copy(
            textField = value,
            errorMessage = null,
            boldActive = before.split("**").size % 2 == 0,
            italicActive = before.replace("**", "").count { it == '_' } % 2 == 1,
            underlineActive = before.lastIndexOf("<u>", ignoreCase = true) > before.lastIndexOf("</u>", ignoreCase = true),
        )
    }

    fun appendText(value: String) = setText(insertAtSelection(uiState.textField, value))

    /** Wraps the selection in the style's markers; without a selection, puts the cursor between them. */
    fun formatText(style: RichTextStyle) {
        val (open, close) = when (style) {
            RichTextStyle.BOLD -> "**" to "**"
            RichTextStyle.ITALIC -> "_" to "_"
            RichTextStyle.UNDERLINE -> "<u>" to "</u>"
        }
        val field = uiState.textField
        val selected = field.text.substring(field.selection.min, field.selection.max)
        val text = field.text.replaceRange(field.selection.min, field.selection.max, open + selected + close)
        val cursor = field.selection.min + open.length + selected.length + if (selected.isEmpty()) 0 else close.length
        setText(TextFieldValue(text, TextRange(cursor)))
    }

    fun setAnonymous(value: Boolean) { uiState = uiState.copy(isAnonymous = value) }
    fun setOfficial(value: Boolean) { uiState = uiState.copy(isOfficial = value && uiState.canPublishOfficial, errorMessage = null) }
    fun setOfficialTitle(value: String) { uiState = uiState.copy(officialTitle = value, errorMessage = null) }
    fun setOfficialCategory(value: String) { uiState = uiState.copy(officialCategory = value) }
    fun setCommentsEnabled(value: Boolean) { uiState = uiState.copy(commentsEnabled = value) }
    fun setPinned(value: Boolean) { uiState = uiState.copy(isPinned = value && uiState.canPinOfficial) }
    fun setSendPush(value: Boolean) { uiState = uiState.copy(sendPush = value && uiState.canSendOfficialPush) }
    fun setExpiresAt(value: String) { uiState = uiState.copy(expiresAt = value) }
    fun setPinnedUntil(value: String) { uiState = uiState.copy(pinnedUntil = value) }

    /** Adds photos up to the limit of 5; the rest are dropped with a message. */
    fun addImages(uris: List<Uri>) {
        val room = MAX_IMAGES - uiState.imageUris.size
        uiState = uiState.copy(
            imageUris = uiState.imageUris + uris.take(room.coerceAtLeast(0)),
            errorMessage = if (uris.size > room) getApplication<Application>().getString(R.string.community_images_limit_reached, MAX_IMAGES) else null,
        )
    }

    fun removeImage(index: Int) {
        uiState = uiState.copy(imageUris = uiState.imageUris.filterIndexed { i, _ -> i != index })
    }

    fun submit(onSuccess: () -> Unit) {
        val state = uiState
        val text = state.textField.text.trim()
        val problem = when {
            state.isSubmitting -> return
            userId <= 0 -> getApplication<Application>().getString(R.string.community_auth_required)
            text.isBlank() && state.imageUris.isEmpty() -> "Напишите текст или добавьте фото"
            state.isOfficial && state.officialTitle.isBlank() -> "Укажите заголовок официального поста"
            else -> null
        }
        if (problem != null) {
            uiState = state.copy(errorMessage = problem)
            return
        }
        uiState = state.copy(isSubmitting = true, errorMessage = null)
        Thread {
            val result = runCatching {
                val urls = state.imageUris.mapIndexed { index, uri -> uploadImage(uri, index) }
                if (state.isOfficial) {
                    CommunityApi.createOfficialPost(
                        userId, state.officialTitle, text, state.officialCategory, urls, state.commentsEnabled,
                        state.isPinned, state.sendPush, state.expiresAt, state.pinnedUntil,
                    )
                } else {
                    CommunityApi.createPost(userId, text, urls, state.isAnonymous)
                }
            }
            mainHandler.post {
                result.onSuccess {
                    uiState = uiState.copy(isSubmitting = false)
                    onSuccess()
                }.onFailure { error ->
                    uiState = uiState.copy(isSubmitting = false, errorMessage = describeComposeCommunityError(error, "Не удалось опубликовать пост"))
                }
            }
        }.start()
    }

    private fun uploadImage(uri: Uri, index: Int): String {
        val resolver = getApplication<Application>().contentResolver
        val mimeType = resolver.getType(uri) ?: if (uri.toString().endsWith(".png", true)) "image/png" else "image/jpeg"
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: error("Не удалось прочитать фото")
        return CommunityApi.uploadPostImage(userId, "post_${index + 1}.${mimeType.substringAfter('/')}", mimeType, bytes)
    }

    companion object {
        private const val MAX_IMAGES = 5
    }
}
