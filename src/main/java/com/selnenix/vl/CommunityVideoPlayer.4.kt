/*
 * Provides private pieces for a Compose community video player: an orientation lock for
 * fullscreen, fullscreen toggles on a CommunityPlayback, a playback time formatter, the backdrop
 * drawn behind the video and a round icon button. The orientation helper returns its onDispose
 * result, so it is meant to run inside a DisposableEffect that puts the saved orientation back
 * when it leaves composition. Re-entering fullscreen replays the video through the playback's
 * postId and is skipped when that is null.
 */
package com.selnenix.vl

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest

// One step down a context wrapper chain; null once the context is no longer a wrapper.
private fun Context.unwrapContext(): Context? = when (this) {
    is ContextWrapper -> baseContext
    else -> null
}

// Follows the video's aspect while auto-rotation is on and restores the previous orientation on dispose.
private fun DisposableEffectScope.lockFullscreenOrientation(
    activity: Activity?,
    context: Context,
    video: CommunityVideoDto
): DisposableEffectResult {
    // Read before any change so onDispose can restore it; with no activity this stays null and
    // dispose does nothing.
    val originalOrientation = activity?.requestedOrientation
    // The setting defaults to 0, so if it cannot be read, auto-rotation counts as off and the
    // orientation is left alone.
    if (Settings.System.getInt(context.contentResolver, "accelerometer_rotation", 0) != 0 && activity != null) {
        // A square video, where width equals height, falls through to portrait.
        activity.requestedOrientation = if (video.width > video.height) {
            ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
        }
    }
    return onDispose {
        activity?.let {
            originalOrientation?.let(it::setRequestedOrientation)
        }
    }
}

private fun CommunityPlayback.leaveFullscreen() {
    isFullscreen = false
}

private fun CommunityPlayback.reenterFullscreen(video: CommunityVideoDto) {
    // Without a postId nothing is played and the fullscreen flag stays false.
    postId?.let {
        play(it, video)
        isFullscreen = true
    }
}

private fun videoTime(milliseconds: Long, elapsed: Boolean = false): String {
    // Remaining time rounds up and elapsed time rounds down, so 1500 ms gives "0:02" remaining but
    // "0:01" elapsed; negative input counts as zero.
    val wholeSeconds = (milliseconds.coerceAtLeast(0L) + if (elapsed) 0L else 999L) / 1000L
    // Minutes are not capped at 60: 3725000 ms elapsed is 3725 s, shown as "62:05".
    return "${wholeSeconds / 60L}:${(wholeSeconds % 60L).toString().padStart(2, '0')}"
}

@Composable
private fun VideoBackdrop(video: CommunityVideoDto,showCover: Boolean) {
    val context = LocalContext.current
    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    listOf(
                        Color(0xFF292F40),
                        Color(0xFF151822)
                    )
                )
            )
            .clip(RoundedCornerShape(1.dp))
    ) {
        val cover = video.coverUrl
        // The blurred fill is drawn only for portrait videos with a non-empty cover, and only on
        // API 31 or higher, where Modifier.blur takes effect.
        if (video.height > video.width && !cover.isNullOrEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Keyed on context and cover, so the small 192 px request is rebuilt only when one of
            // them changes.
            val coverRequest = remember(context, cover) {
                ImageRequest.Builder(context).data(video.coverUrl).size(192).build()
            }
            AsyncImage(
                coverRequest,
                null,
                Modifier.fillMaxSize().blur(24.dp),
                contentScale = ContentScale.Crop
            )
            // Dark scrim drawn over the blurred cover.
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = .28f)))
        }

        if (showCover) {
            // Fit keeps the whole cover visible above the backdrop.
            AsyncImage(
                video.coverUrl,
                null,
                Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        }
    }
}

@Composable
private fun VideoButton(
    icon: ImageVector,
    description: String,
    modifier: Modifier = Modifier,
    size: Dp = 48.dp,
    iconSize: Dp = 24.dp,
    onClick: () -> Unit
) {
    // The size is chained after the caller's modifier, and the dark circle fills the button with
    // the icon centred inside it.
    IconButton(onClick, modifier.size(size)) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Color(0xB5111620), CircleShape),
            Alignment.Center
        ) {
            Icon(icon, description, Modifier.size(iconSize), tint = Color.White)
        }
    }
}
