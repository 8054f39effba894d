/*
 * Looks up an attribute id for the post on the IO dispatcher, builds a link from it and opens that
 * link with a VIEW intent. The caller's busy flag is cleared once the lookup returns, and a short
 * toast is shown if no link could be built or no activity opened it.
 */
package com.selnenix.vl

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun openCommunityPostLink(
    target: String,
    context: Context,
    userId: Int,
    post: CommunityComposePost,
    busy: MutableState<Boolean>,
) {
    val attrId = withContext(Dispatchers.IO) {
        loadAttrId(userId = userId, post = post)
    }
    val uri = buildCommunityActionUri(target, attrId)
    busy.value = false
    if (uri == null) {
        Toast.makeText(context, "Ссылка недоступна", Toast.LENGTH_SHORT).show()
        return
    }
    // startActivity throws when no installed activity handles the URI, and runCatching turns that
    // into the failure toast instead of a crash.
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    }.onFailure {
        Toast.makeText(context, "Не удалось открыть ссылку", Toast.LENGTH_SHORT).show()
    }
}

/** Records the click; a failed report gives null, so the link still opens without attribution. */
private fun loadAttrId(userId: Int, post: CommunityComposePost): String? =
    runCatching { CommunityApi.trackPostClick(userId, post.id) }.getOrNull()

/**
 * The link a post's call-to-action opens: an https target without spaces, with the click's
 * attribution id added as attr_id when there is one; anything else gives null.
 */
internal fun buildCommunityActionUri(target: String, attribution: String?): String? {
    val url = target.trim()
    if (!url.startsWith("https://", ignoreCase = true) || url.any { it.isWhitespace() }) return null
    if (attribution.isNullOrBlank()) return url
    return Uri.parse(url).buildUpon().appendQueryParameter("attr_id", attribution).build().toString()
}
