/*
 * Shows a video with a layer of playback controls on top, driven by a CommunityPlayback object and
 * by the duration and audio flag of a CommunityVideoDto. VideoPlaybackSurface keeps its UI state
 * in remembered Compose state: whether the controls are shown, an anchor counter, a draft slider
 * position, keyboard focus and a ±10 s feedback flag. Two effects keyed on that state hide the
 * controls or clear the feedback after a delay. An AndroidView hosts the player view, a
 * transparent Box above it takes the gestures, and the controls layer draws on top while it is
 * needed.
 */
package com.selnenix.vl

import android.view.accessibility.AccessibilityManager
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeContent
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay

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
    var controlsVisible by remember { mutableStateOf(true) }
    // A counter raised on each interaction. Because it is a key of both effects, raising it
    // restarts the hide and feedback timers even when controlsVisible is already true.
    var controlsAnchor by remember { mutableStateOf(0) }
    // While the slider is dragged this holds its value, so playback is not sought until release.
    // Null means the slider and the time text follow playback.currentPosition.
    var draftPosition by remember { mutableStateOf<Float?>(null) }
    var keyboardFocused by remember { mutableStateOf(false) }
    // A negative value shows the back label on the left, a positive value shows the forward label
    // on the right, and 0 shows neither.
    var feedback by remember { mutableStateOf(0) }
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
            factory = ::createPlayerView,
            modifier = Modifier.fillMaxSize(),
            onRelease = { view -> unbindPlayerView(playback, view) },
            update = { view -> bindPlayerView(playback, view) },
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
            .semantics(mergeDescendants = false) {
                // The anchor setter is passed in so the semantics actions can restart the hide
                // timer like a touch does.
                applySemantics(playback, accessibilityManager, keyboardFocused, controlsVisible, controlsAnchor) { controlsAnchor = it }
            }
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
                    onTap = { handleTap(playback, accessibilityManager, keyboardFocused, controlsVisible, controlsAnchor, { controlsVisible = it }, { controlsAnchor = it }) },
                    onDoubleTap = if (fullscreen) { { offset: Offset -> jump(playback, if (offset.x < size.width / 2f) -10 else 10, { feedback = it }, { controlsVisible = it }, { controlsAnchor = it }) } } else null,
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
                    playback.pause(applyFinal = true)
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
                        if (fullscreen) VideoButton(Icons.Filled.Replay10, "Назад на 10 секунд") { jump(playback, -10, { feedback = it }, { controlsVisible = it }, { controlsAnchor = it }) }
                        VideoButton(
                            icon = when { playback.playing -> Icons.Filled.Pause; playback.ended -> Icons.Filled.Replay; else -> Icons.Filled.PlayArrow },
                            description = if (playback.playing) "Пауза" else if (playback.ended) "Повторить видео" else "Воспроизвести видео",
                            horizontalPadding = if (fullscreen) 68.dp else 60.dp,
                            verticalPadding = if (fullscreen) 36.dp else 32.dp,
                        ) { if (playback.playing) { playback.pause(); controlsVisible = true; controlsAnchor++ } else if (playback.ended) playback.restart() else playback.play() }
                        if (fullscreen) VideoButton(Icons.Filled.Forward10, "Вперёд на 10 секунд") { jump(playback, 10, { feedback = it }, { controlsVisible = it }, { controlsAnchor = it }) }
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
                        Canvas(Modifier.matchParentSize().padding(horizontal = 10.dp)) { drawProgress(playback, duration) }
                        Slider(
                            value = draftPosition ?: playback.currentPosition.toFloat(),
                            onValueChange = { draftPosition = it; controlsVisible = true; controlsAnchor++ },
                            valueRange = 0f..duration,
                            onValueChangeFinished = {
                                val finalPosition = draftPosition
                                if (finalPosition != null) playback.seekToAuthoritative(finalPosition)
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
                        if (dto.hasAudio) VideoButton(if (playback.muted) Icons.Filled.VolumeOff else Icons.Filled.VolumeUp, if (playback.muted) "Включить звук" else "Выключить звук") { playback.muted = !playback.muted; controlsVisible = true; controlsAnchor++ }
                        VideoButton(if (fullscreen) Icons.Filled.FullscreenExit else Icons.Filled.Fullscreen, if (fullscreen) "Выйти из полноэкранного режима" else "Развернуть видео") {
                            // Entering fullscreen pauses, sets the flag and then plays, so the
                            // video plays in fullscreen even if it was paused. Leaving fullscreen
                            // pauses and clears the flag.
                            if (fullscreen) { playback.pause(applyFinal = true); playback.fullscreen = false } else { playback.pause(applyFinal = true); playback.fullscreen = true; playback.play() }
                        }
                    }
                }
            }
        }
    }
}
