/*
 * Records a post click through the API off the main thread, builds the link from the target and
 * the returned value, clears the busy flag, then opens the link, showing a toast if no link
 * results or no activity starts.
 */
package com.selnenix.vl

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Пометить клик в API и открыть ссылку поста.
 */
private class CommunityPostCtaAction(
    private val target: String,
    private val context: android.content.Context,
    private val userId: Int,
    private val post: CommunityComposePost,
    private val busy: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        val beAttr = withContext(Dispatchers.IO) {
            // A failing tracking call yields null instead of throwing, so link building still
            // runs.
            runCatching { CommunityApi.trackPostClick(userId, post.id) }.getOrNull()
        }
        val url = buildCommunityActionUri(target, beAttr)
        busy.value = false
        if (url == null) {
            Toast.makeText(context, "Ссылка недоступна", Toast.LENGTH_SHORT).show()
            return
        }
        val opened = runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
        if (opened.isFailure) {
            Toast.makeText(context, "Не удалось открыть ссылку", Toast.LENGTH_SHORT).show()
        }
    }
}
