/*
 * One post of the community feed: author, date and city, the pinned, official, promoted and
 * popularity badges, the formatted text, its video, photos or display-mode placeholder, the
 * advertiser's label, the call-to-action, and likes, comments, views, readers and sharing. A card
 * that stays on screen for 1.5 s queues a view for CommunityViewTracker.
 */
package com.selnenix.vl

import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * liked is true while a like request for this post is in flight; the heart itself follows
 * post.isLiked.
 */
@Composable
internal fun CommunityPostCard(
    post: CommunityComposePost,
    userId: Int,
    liked: Boolean,
    onToggleLike: () -> Unit,
    onComments: () -> Unit,
    onOpenPhotos: (List<String>, Int) -> Unit,
    playback: CommunityPlayback,
    maxVideoHeight: Dp,
) {
    // The composition's context: its applicationContext goes to the view tracker, and the context
    // itself starts the share chooser and is passed to openCommunityPostLink.
    val context = LocalContext.current
    // Keyed on post.id, so if the card leaves composition within the 1.5 s wait the coroutine is
    // cancelled and no view is queued. A new id in the same slot starts the wait over. Each time
    // the effect restarts and completes, another view is enqueued with source "feed".
    LaunchedEffect(post.id) {
        delay(1500)
        CommunityViewTracker.enqueue(context.applicationContext, post.id, "feed")
    }
    // The secondary colour is shared by the date line, the advertiser label, the counters and the
    // icons.
    val secondary = CommunityColors.textSecondary
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        colors = CardDefaults.cardColors(containerColor = CommunityColors.cardBg),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The 36 dp round avatar draws the author's initial first and lays the image over
                // it in the same Box. The letter stays visible while no image is drawn.
                Box(
                    Modifier.size(36.dp).clip(CircleShape).background(CommunityColors.brandBg),
                    contentAlignment = Alignment.Center,
                ) {
                    // take(1) gives the first character, or an empty string when authorName is
                    // empty.
                    Text(post.authorName.take(1), color = CommunityColors.onBrandBg, fontWeight = FontWeight.Bold)
                    // When safeImageUrl returns null for avatarUrl, no image is added and only the
                    // initial remains.
                    CommunityPresentation.safeImageUrl(post.avatarUrl, CommunityPresentation.MEDIA_BASE)?.let {
                        AsyncImage(it, null, Modifier.size(36.dp), contentScale = ContentScale.Crop)
                    }
                }
                // weight(1f) gives the name column the width left beside the avatar, which pushes
                // the share button to the row's end.
                Column(Modifier.weight(1f).padding(start = 10.dp)) {
                    Text(post.authorName, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    Text("${post.dateText} · ${post.cityName}", style = MaterialTheme.typography.bodySmall, color = secondary)
                }
                // The share button exists only when shareUrl is set. It sends the URL as plain
                // text through the system chooser, and runCatching keeps a failing startActivity
                // from propagating out of the click.
                post.shareUrl?.let { url ->
                    IconButton(
                        onClick = {
                            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
                            runCatching { context.startActivity(Intent.createChooser(send, "Поделиться публикацией")) }
                        },
                        content = `ComposableSingletons$CommunityComposeActivityKt`.`lambda$-299109142`,
                    )
                }
            }
            // Badges come in a fixed order: pinned, official, advertising, then the server's
            // popularity label. takeIf turns a label into null when its flag is false and
            // listOfNotNull drops nulls, so a post that is only pinned yields ["Закреплено"].
            val badges = listOfNotNull(
                "Закреплено".takeIf { post.isPinned },
                (post.officialCategory?.let { officialCategories.toMap()[it] ?: it } ?: "Официально").takeIf { post.isOfficial },
                "Реклама".takeIf { post.isPromoted },
                post.popularityBadge,
            )
            // When every label is dropped there is no badge row at all, so the column's 8 dp
            // spacing leaves no empty gap.
            if (badges.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    badges.forEach { badge ->
                        Text(
                            badge,
                            Modifier.background(CommunityColors.brandBg, RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 3.dp),
                            color = CommunityColors.onBrandBg,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
            // The heading is shown above the text only when officialTitle is present.
            post.officialTitle?.let { Text(it, style = MaterialTheme.typography.titleMedium) }
            Text(parseCommunityRichText(post.text), style = MaterialTheme.typography.bodyLarge)
            val video = post.video
            // Only one kind of media is shown: a video takes precedence over photos, and photos
            // over the display-mode image.
            when {
                // The video preview receives the post id, maxVideoHeight and the shared playback
                // object.
                video != null -> CommunityVideoPreview(post.id, video, maxVideoHeight, playback)
                // Only the first photo is drawn, in a 220 dp tall frame with 12 dp rounded
                // corners.
                post.imageUrls.isNotEmpty() -> Box(Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(12.dp))) {
                    // Tapping opens the full photo list at index 0. The display-mode drawable with
                    // the flag true serves as the placeholder while the photo loads.
                    AsyncImage(
                        model = CommunityPresentation.safeImageUrl(post.imageUrls.first(), CommunityPresentation.MEDIA_BASE),
                        contentDescription = "Фото поста",
                        placeholder = painterResource(CommunityPostDisplayMode.resolveDrawable(post.displayMode, true)),
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxWidth().height(220.dp).clickable { onOpenPhotos(post.imageUrls, 0) },
                    )
                    // With several photos, a dark translucent counter in the top-end corner reads
                    // "1/N", for example "1/4" for four photos, because the card shows the first
                    // one.
                    if (post.imageUrls.size > 1) {
                        Text(
                            "1/${post.imageUrls.size}",
                            Modifier.align(Alignment.TopEnd).padding(8.dp).background(Color(0x99000000), RoundedCornerShape(8.dp)).padding(horizontal = 6.dp, vertical = 2.dp),
                            color = Color.White,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                else -> Image(
                    painterResource(CommunityPostDisplayMode.resolveDrawable(post.displayMode, false)),
                    null,
                    Modifier.fillMaxWidth().height(96.dp).clip(RoundedCornerShape(12.dp)),
                    contentScale = ContentScale.Crop,
                )
            }
            // The advertiser line needs both a promoted post and an advertiserName. Its parts are
            // joined with " · " and a null advertiserInfo or adErid is skipped, so name N with
            // only erid E reads "Реклама. N · erid: E".
            if (post.isPromoted && post.advertiserName != null) {
                Text(
                    listOfNotNull("Реклама. ${post.advertiserName}", post.advertiserInfo, post.adErid?.let { "erid: $it" }).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = secondary,
                )
            }
            // A local val, so the null check below smart-casts target for use inside the click
            // lambda.
            val target = post.actionTarget
            // The call-to-action button appears only when actionType is not "none" and a target
            // exists.
            if (post.actionType != "none" && target != null) {
                // Remembered per card, so the guard survives recomposition; openCommunityPostLink
                // receives this same state object.
                val busy = remember { mutableStateOf(false) }
                // The scope is tied to the card's composition, so a running link coroutine is
                // cancelled if the card leaves it.
                val scope = rememberCoroutineScope()
                // A second tap while the click is being reported does nothing.
                Button(
                    onClick = {
                        if (!busy.value) {
                            // Set before launching, so a tap that arrives before the coroutine
                            // starts is already ignored.
                            busy.value = true
                            scope.launch { openCommunityPostLink(target, context, userId, post, busy) }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Подробнее") }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // enabled = !liked blocks further taps while a like request is in flight. The
                // icon, its description and its tint read post.isLiked instead.
                TextButton(onClick = onToggleLike, enabled = !liked) {
                    Icon(
                        if (post.isLiked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                        if (post.isLiked) "Убрать лайк" else "Нравится",
                        tint = if (post.isLiked) CommunityColors.like else secondary,
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(post.likesCount.toString(), color = secondary)
                }
                // Without commentsEnabled, the comments button and its count are left out
                // entirely.
                if (post.commentsEnabled) {
                    TextButton(onClick = onComments) {
                        Icon(Icons.Outlined.ChatBubbleOutline, "Комментарии", tint = secondary)
                        Spacer(Modifier.width(4.dp))
                        Text(post.commentsCount.toString(), color = secondary)
                    }
                }
                // A weighted spacer pushes the views and readers labels to the row's end.
                Spacer(Modifier.weight(1f))
                // The views icon and label appear only when viewsText is set. readersText is
                // appended independently, so readers can show without views.
                post.viewsText?.let { views ->
                    Icon(Icons.Outlined.Visibility, "Просмотры", Modifier.size(16.dp), tint = secondary)
                    Text(" $views", style = MaterialTheme.typography.bodySmall, color = secondary)
                }
                post.readersText?.let { Text("  · читали $it", style = MaterialTheme.typography.bodySmall, color = secondary) }
            }
        }
    }
}
