/*
 * Community post video on screen, over one shared CommunityPlayback. BindCommunityPlayback ties the
 * playback to the lifecycle and samples it while it plays. CommunityVideoPreview draws a post's
 * inline preview sized from the video's aspect ratio: a backdrop with a play (or retry) control, or
 * the live surface while that post owns the playback; scrolling it mostly out of view releases the
 * playback. CommunityVideoFullscreen draws the full-screen layer while playback.fullscreen is set,
 * locking the orientation to the video's and sending system back to the playback.
 * VideoPlaybackSurface hosts the PlayerView under a gesture layer and the controls (play/pause,
 * ±10 s, seek bar, sound, fullscreen), which hide after 3 s of playback. The view, tap, seek and
 * reveal helpers it uses live in CommunityVideoPlayerKt.kt.
 */
package com.selnenix.vl

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.os.Build
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeContent
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlinx.coroutines.delay

/**
 * Releases the playback when the lifecycle pauses and samples it every 250 ms while it plays,
 * flushing the samples every 32 ticks.
 */
@Composable
fun BindCommunityPlayback(playback: CommunityPlayback) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on both lifecycle and playback, so a change to either disposes the old observer and
    // releases the old playback before a new observer is added.
    DisposableEffect(lifecycle, playback) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) playback.release()
        }
        lifecycle.addObserver(observer)
        // Releasing here as well covers leaving composition without any ON_PAUSE event.
        onDispose {
            lifecycle.removeObserver(observer)
            playback.release()
        }
    }
    // Runs until cancelled when playback changes or composition ends, and the counter then
    // restarts from zero.
    LaunchedEffect(playback) {
        var samples = 0
        while (true) {
            delay(250)
            // Only ticks that find the player playing count toward flushing: 32 of them at 250 ms
            // each means one flush per 8 seconds of playing time.
            if (playback.player?.isPlaying == true) {
                playback.sample()
                samples++
                if (samples % 32 == 0) playback.flush()
            } else if (playback.buffering) {
                playback.updateProgress()
            }
        }
    }
}

/**
 * A video post's inline preview; BindCommunityPlayback runs for the same playback on the screen.
 * postId is the post the video belongs to, and only that post's preview shows the player.
 */
@Composable
fun CommunityVideoPreview(
    postId: Int,
    video: CommunityVideoDto,
    videoHeight: Dp,
    playback: CommunityPlayback,
) {
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        CommunityVideoPreviewContent(video, videoHeight, playback, postId)
    }
}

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

@Composable fun CommunityVideoFullscreen(playback: CommunityPlayback) {
    // These early returns come before any effect or back handler. Leaving fullscreen, or losing
    // the current media, drops them from composition, so the effect is disposed and back handling
    // stops.
    if (!playback.fullscreen) return
    val dto = playback.currentMedia() ?: return
    val context = LocalContext.current
    // Walks the ContextWrapper chain to find the hosting Activity, if any.
    val activity = remember(context) {
        generateSequence(context) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<Activity>().firstOrNull()
    }
    // Keyed on the activity and media id, so switching to another item disposes the old
    // registration and runs a new one.
    DisposableEffect(activity, dto.id) {
        lockFullscreenOrientation(activity, context, dto)
    }
    BackHandler { playback.leaveFullscreen() }

    Box(Modifier.fillMaxSize().background(Color(0xFF171B24))) {
        if (playback.error) {
            VideoBackdrop(dto, true)
            // The backdrop fills the whole screen, while the buttons are padded inside the
            // safe-content insets so they stay clear of system bars and cutouts.
            Box(Modifier.matchParentSize().windowInsetsPadding(WindowInsets.safeContent)) {
                Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    VideoButton(Icons.Filled.Replay, "Повторить загрузку", size = 60.dp, iconSize = 32.dp) {
                        playback.reenterFullscreen(dto)
                    }
                    Text("Не удалось загрузить видео", color = Color.White)
                }
                VideoButton(Icons.Filled.Close, "Закрыть видео", modifier = Modifier.align(Alignment.TopEnd)) {
                    playback.leaveFullscreen()
                }
            }
        } else {
            VideoPlaybackSurface(playback, dto, Modifier.fillMaxSize(), fullscreen = true)
        }
    }
}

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
    fullscreen = false
}

private fun CommunityPlayback.reenterFullscreen(video: CommunityVideoDto) {
    // Without a postId nothing is played and the fullscreen flag stays false.
    postId?.let {
        play(it, video)
        fullscreen = true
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

@Composable
private fun VideoPlaybackSurface(
    playback: CommunityPlayback,
    dto: CommunityVideoDto,
    modifier: Modifier,
    fullscreen: Boolean,
) {
    val context = LocalContext.current
    val accessibilityManager = remember(context) {
        context.getSystemService(AccessibilityManager::class.java)
    }
    val configuration = LocalConfiguration.current
    val portrait = configuration.screenHeightDp >= configuration.screenWidthDp
    val shownState = remember { mutableStateOf(true) }
    var controlsVisible by shownState
    // A counter raised on each interaction. Because it is a key of both effects, raising it
    // restarts the hide and feedback timers even when controlsVisible is already true.
    val anchorState = remember { mutableStateOf(0) }
    var controlsAnchor by anchorState
    // While the slider is dragged this holds its value, so playback is not sought until release.
    // Null means the slider and the time text follow playback.currentPosition.
    var draftPosition by remember { mutableStateOf<Float?>(null) }
    val focusState = remember { mutableStateOf(false) }
    var keyboardFocused by focusState
    // A negative value shows the back label on the left, a positive value shows the forward label
    // on the right, and 0 shows neither.
    val feedbackState = remember { mutableStateOf(0) }
    var feedback by feedbackState
    val seekInteraction = remember { MutableInteractionSource() }
    // True while the slider thumb is dragged through seekInteraction. It blocks auto-hide and
    // keeps the controls layer composed.
    val seeking by seekInteraction.collectIsDraggedAsState()
    // Auto-hide the controls after 3 s of playback, unless touch exploration is on.
    LaunchedEffect(playback.playing, playback.buffering, seeking, controlsVisible, controlsAnchor, keyboardFocused) {
        // A change in any key cancels the pending delay and starts it again. For example, pausing
        // 2 s into the wait cancels the hide, and this condition then fails.
        if (playback.playing && !playback.buffering && !seeking && controlsVisible && !keyboardFocused) {
            delay(3000)
            // Touch exploration is checked after the delay, so a change made during the wait still
            // counts. A null manager counts as not enabled, so the controls hide.
            if (accessibilityManager?.isTouchExplorationEnabled != true) controlsVisible = false
        }
    }
    // This is keyed on controlsAnchor as well, so an interaction that raises the anchor restarts
    // the 600 ms window even when feedback keeps the same value.
    LaunchedEffect(feedback, controlsAnchor) {
        if (feedback != 0) {
            delay(600)
            feedback = 0
        }
    }
    // Keeps the slider range 0f..duration from collapsing when durationMs is 0 or negative. For
    // example, 0 becomes 1f.
    val duration = dto.durationMs.coerceAtLeast(1L).toFloat()

    Box(modifier = modifier) {
        // The backdrop flag is true only while playback is buffering at position 0.
        VideoBackdrop(dto, playback.buffering && playback.currentPosition == 0L)
        // The factory builds the view once. update binds the playback on each recomposition, and
        // onRelease unbinds it when the view is discarded.
        AndroidView(
            factory = { it.createPlayerView() },
            modifier = Modifier.fillMaxSize(),
            onRelease = { view -> playback.detachPlayerView(view) },
            update = { view -> playback.attachPlayerView(view) },
        )
        // Only in fullscreen do the gesture layer and the controls get safe-content insets. Taps
        // and buttons then stay clear of system bars and cutouts, while the video itself stays
        // edge to edge.
        val systemInsets = if (fullscreen) Modifier.windowInsetsPadding(WindowInsets.safeContent) else Modifier
        // This layer is composed after the AndroidView, so it sits above the view and receives
        // pointer input first.
        val interactions = Modifier
            .matchParentSize()
            .then(systemInsets)
            // The states are passed in so the semantics click restarts the hide timer like a touch
            // does.
            .applyVideoSemantics(playback, accessibilityManager, shownState, focusState, anchorState)
            .then(
                // In portrait fullscreen, a downward swipe longer than 96dp leaves fullscreen.
                if (fullscreen && portrait) Modifier.pointerInput(playback) {
                    // dragged holds the net signed distance, and upward moves subtract from it.
                    // For example, 150dp down then 60dp up nets 90dp, which is under 96dp, so
                    // fullscreen stays on.
                    var dragged = 0f
                    detectVerticalDragGestures(
                        onDragStart = { dragged = 0f },
                        onDragEnd = { if (dragged > 96.dp.toPx()) playback.fullscreen = false },
                        onVerticalDrag = { change, amount ->
                            dragged += amount
                            change.consume()
                        },
                    )
                } else Modifier,
            )
            .pointerInput(fullscreen, playback) {
                // onDoubleTap is null outside fullscreen, so single taps are delivered without
                // waiting out the double-tap timeout. Keying on fullscreen restarts this detector
                // when the mode changes.
                detectTapGestures(
                    onTap = { tapSurface(playback, accessibilityManager, shownState, focusState, anchorState) },
                    onDoubleTap = if (fullscreen) { { offset: Offset -> jumpBy(playback, feedbackState, shownState, anchorState, if (offset.x < size.width / 2f) -10 else 10) } } else null,
                )
            }
        // An empty Box that carries only the gesture and semantics modifiers.
        Box(interactions)

        if (playback.buffering) CircularProgressIndicator(
            modifier = Modifier.align(Alignment.Center).size(28.dp),
            color = Color.White,
        )
        // The layer stays composed while paused, buffering or seeking even if controlsVisible is
        // false, so in those states the controls show without a tap.
        if (controlsVisible || !playback.playing || playback.buffering || seeking) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .then(systemInsets)
                    .onFocusChanged { keyboardFocused = it.isFocused || it.hasFocus }
                    .focusGroup(),
            ) {
                if (fullscreen) VideoButton(Icons.Filled.Close, "Закрыть видео", Modifier.align(Alignment.TopEnd).padding(6.dp)) {
                    // Playback is paused before fullscreen is cleared.
                    playback.pause()
                    playback.fullscreen = false
                }
                // The center row is left out while buffering, which leaves the center to the
                // progress indicator.
                if (!playback.buffering) {
                    Row(
                        modifier = Modifier.align(Alignment.Center),
                        horizontalArrangement = Arrangement.spacedBy(26.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (fullscreen) VideoButton(Icons.Filled.Replay10, "Назад на 10 секунд") { seekBackward(playback, feedbackState, shownState, anchorState) }
                        VideoButton(
                            icon = when { playback.playing -> Icons.Filled.Pause; playback.ended -> Icons.Filled.Replay; else -> Icons.Filled.PlayArrow },
                            description = if (playback.playing) "Пауза" else if (playback.ended) "Повторить видео" else "Воспроизвести видео",
                            size = if (fullscreen) 68.dp else 60.dp,
                            iconSize = if (fullscreen) 36.dp else 32.dp,
                        ) { if (playback.playing) { playback.pause(); controlsVisible = true; controlsAnchor++ } else playback.togglePlayback() }
                        if (fullscreen) VideoButton(Icons.Filled.Forward10, "Вперёд на 10 секунд") { seekForward(playback, feedbackState, shownState, anchorState) }
                    }
                }
                if (feedback != 0) Text(
                    text = if (feedback < 0) "−10 с" else "+10 с",
                    modifier = Modifier.align(if (feedback < 0) Alignment.CenterStart else Alignment.CenterEnd).padding(6.dp).background(Color(0xB5111620), CircleShape).padding(6.dp),
                    color = Color.White,
                )
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xEA111620))))
                        .padding(horizontal = 12.dp, vertical = 0.dp)
                        .padding(bottom = 4.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        // The Canvas is drawn under the slider. Because the slider's inactive
                        // track is transparent, whatever drawProgress paints shows through it. The
                        // Canvas is inset 10dp on each side.
                        Canvas(Modifier.matchParentSize().padding(horizontal = 10.dp)) { drawProgressBar(playback, duration) }
                        Slider(
                            value = draftPosition ?: playback.currentPosition.toFloat(),
                            onValueChange = { draftPosition = it; controlsVisible = true; controlsAnchor++ },
                            valueRange = 0f..duration,
                            onValueChangeFinished = {
                                val finalPosition = draftPosition
                                if (finalPosition != null) playback.seek(finalPosition.toLong())
                                draftPosition = null
                            },
                            modifier = Modifier.fillMaxWidth(),
                            interactionSource = seekInteraction,
                            colors = SliderDefaults.colors(
                                thumbColor = Color.White,
                                activeTrackColor = Color.White,
                                inactiveTrackColor = Color.Transparent,
                            ),
                        )
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                        Text(
                            text = "${videoTime(draftPosition?.toLong() ?: playback.currentPosition, true)} / ${videoTime(dto.durationMs)}",
                            color = Color.White,
                            fontSize = 12.sp,
                            maxLines = 1,
                        )
                        Spacer(Modifier.weight(1f))
                        // The mute toggle exists only when the video has audio. Each press also
                        // shows the controls and raises the anchor.
                        if (dto.hasAudio) VideoButton(if (playback.muted) Icons.Filled.VolumeOff else Icons.Filled.VolumeUp, if (playback.muted) "Включить звук" else "Выключить звук") { playback.toggleSoundAndReveal(shownState, anchorState) }
                        VideoButton(if (fullscreen) Icons.Filled.FullscreenExit else Icons.Filled.Fullscreen, if (fullscreen) "Выйти из полноэкранного режима" else "Развернуть видео") {
                            // Entering fullscreen pauses, sets the flag and then plays, so the
                            // video plays in fullscreen even if it was paused. Leaving fullscreen
                            // pauses and clears the flag.
                            if (fullscreen) { playback.pause(); playback.fullscreen = false } else { playback.pause(); playback.fullscreen = true; playback.togglePlayback() }
                        }
                    }
                }
            }
        }
    }
}
