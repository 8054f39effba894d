/*
 * Renders a video post preview sized from the video's aspect ratio, and switches between a live
 * playback surface and a static backdrop with controls according to the shared CommunityPlayback
 * state. The preview counts as active only when playback.postId equals this postId, so several
 * previews can read the same playback object and only one shows the player. Tapping calls
 * playback.play, and scrolling the preview mostly out of view calls playback.release.
 */
package com.selnenix.vl

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Lays out the thumbnail, the playback surface and the play or replay control of a video preview.
@Composable
private fun BoxWithConstraintsScope.CommunityVideoPreviewContent(
    dto: CommunityVideoDto,
    maxHeight: Dp,
    playback: CommunityPlayback,
    postId: Int,
) {
    // The height is clamped to at least 1 so a zero height cannot divide by zero, and the ratio is
    // floored at 0.75 so tall videos stay short; a 1080x1920 video gives 0.5625, raised to 0.75.
    val ratio = (dto.width.toFloat() / dto.height.coerceAtLeast(1)).coerceAtLeast(0.75f)
    // With maxWidth 360dp and ratio 0.75 this gives 480dp, which is then capped at maxHeight.
    val height = minOf(maxWidth / ratio, maxHeight)

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .onGloballyPositioned { coordinates ->
                // Stop inline playback once less than 40% of the preview is visible.
                if (playback.postId == postId &&
                    !playback.fullscreen &&
                    coordinates.boundsInWindow().height < coordinates.size.height * 0.4f
                ) playback.release()
            },
        contentAlignment = Alignment.Center,
    ) {
        // The player appears only for the post that owns playback, inline, with no error; every
        // other case falls through to the backdrop.
        val showPlayer = playback.postId == postId && !playback.fullscreen && !playback.error
        if (showPlayer) VideoPlaybackSurface(playback, dto, Modifier.fillMaxSize(), false)
        else {
            VideoBackdrop(dto, true)
            // While this post is fullscreen, only the backdrop is drawn here, with no tap target
            // or label.
            if (!(playback.fullscreen && playback.postId == postId)) {
                // An error counts only for this post, so a failure in another post still shows the
                // play icon here.
                val error = playback.postId == postId && playback.error
                val action = if (error) "Повторить загрузку" else "Воспроизвести видео"
                // The whole preview is the tap target, and both play and retry go through the same
                // playback.play call.
                Box(
                    modifier = Modifier.fillMaxSize().clickable(
                        onClickLabel = action,
                    ) { playback.play(postId, dto) },
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        Modifier.size(60.dp).background(Color(0xB5111620), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            if (error) Icons.Filled.Replay else Icons.Filled.PlayArrow,
                            action,
                            Modifier.size(32.dp),
                            tint = Color.White,
                        )
                    }
                }
                // The corner label shows the failure message on error and the formatted duration
                // otherwise.
                Text(
                    if (error) "Не удалось загрузить видео" else videoTime(dto.durationMs),
                    Modifier
                        .align(Alignment.BottomEnd)
                        .padding(9.dp)
                        .background(Color(0xD9111620), RoundedCornerShape(6.dp))
                        .padding(horizontal = 7.dp, vertical = 4.dp),
                    color = Color.White,
                    fontSize = 12.sp,
                )
            }
        }
    }
}
