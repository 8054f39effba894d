/*
 * Helpers for an in-app video surface: they build a bare Media3 PlayerView, draw a
 * buffered-progress bar, and turn taps, seek drags, jumps and toggles into CommunityPlayback calls
 * plus updates to a few shared MutableState holders. Nearly every user action ends in
 * revealControls, which forces controlsShown to true and bumps revealKey. A seek drag only stores
 * a pending position; commitSeek later sends it to the playback and clears it, so the two must run
 * in that order. The accessibility click action runs the same tapSurface logic as a tap.
 */
package com.selnenix.vl

import android.content.Context
import android.view.accessibility.AccessibilityManager
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

/**
 * The view has no built-in controller, buffering indicator or next/previous buttons, so every
 * control and indicator must come from the surrounding code; the video is fitted inside the view's
 * bounds.
 */
internal fun Context.createPlayerView(): PlayerView = PlayerView(this).apply {
    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
    useController = false
    // A transparent shutter means nothing opaque covers the surface before the first frame
    // appears.
    setShutterBackgroundColor(android.graphics.Color.TRANSPARENT)
    setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
    setShowNextButton(false)
    setShowPreviousButton(false)
    setKeepContentOnPlayerReset(false)
}

internal fun CommunityPlayback.detachPlayerView(playerView: PlayerView) {
    detach(playerView)
}

internal fun CommunityPlayback.attachPlayerView(playerView: PlayerView) {
    attach(playerView)
}

/**
 * Exposes a named click action on the video surface that behaves like a tap on it.
 */
internal fun Modifier.applyVideoSemantics(
    playback: CommunityPlayback,
    isTalkBackActive: AccessibilityManager?,
    controlsShown: MutableState<Boolean>,
    hasFocus: MutableState<Boolean>,
    revealKey: MutableState<Int>,
): Modifier =
    semantics {
        // Returning true reports the action as handled.
        onClick(label = "Управление видео") {
            tapSurface(playback, isTalkBackActive, controlsShown, hasFocus, revealKey)
            true
        }
    }

/**
 * Tracks whether focus is inside the player.
 */
private fun Modifier.onSurfaceFocusChanged(hasFocus: MutableState<Boolean>): Modifier =
    onFocusChanged { focusState ->
        hasFocus.setHasFocus(focusState.hasFocus)
    }

/**
 * Draws the full-width track and, over it, the part that is already buffered.
 */
internal fun DrawScope.drawProgressBar(
    playback: CommunityPlayback,
    durationMs: Float,
) {
    // Example: 30 000 ms buffered of a 60 000 ms duration gives 0.5, so the buffered line ends at
    // half the width; the clamp keeps a buffered position past the duration within the bar.
    val bufferedFraction = (playback.bufferedPosition / durationMs).coerceIn(0f, 1f)
    val midThickness = size.height / 2
    // Both lines share this stroke and are centred vertically at midThickness.
    val thickness = 4.dp.toPx()

    val trackBar = Color(0x52FFFFFF)
    val bufferedBar = Color(0x99FFFFFF)

    drawLine(
        color = trackBar,
        start = Offset(x = 0f, y = midThickness),
        end = Offset(x = size.width, y = midThickness),
        strokeWidth = thickness,
    )

    // Drawn second so it lies over the track, starting from the left edge.
    drawLine(
        color = bufferedBar,
        start = Offset(x = 0f, y = midThickness),
        end = Offset(x = size.width * bufferedFraction, y = midThickness),
        strokeWidth = thickness,
    )
}

/**
 * The dragged position is only stored here; nothing reaches the playback until commitSeek runs.
 */
private fun MutableState<Float?>.onSeekDragged(
    controlsShown: MutableState<Boolean>,
    revealKey: MutableState<Int>,
    positionMs: Float,
) {
    setPendingSeek(positionMs)
    revealControls(controlsShown, revealKey)
}

private fun MutableState<Float?>.commitSeek(playback: CommunityPlayback) {
    // Float milliseconds are truncated by toLong, so 12 345.9 becomes 12 345.
    pendingSeek()?.let { positionMs ->
        playback.seek(positionMs.toLong())
    }
    // Cleared even when nothing was pending, so a repeated commit never seeks twice.
    setPendingSeek(null)
}

internal fun CommunityPlayback.toggleSoundAndReveal(
    controlsShown: MutableState<Boolean>,
    revealKey: MutableState<Int>,
) {
    toggleSound()
    revealControls(controlsShown, revealKey)
}

/**
 * Requests the opposite of whatever state the caller passes in.
 */
private fun CommunityPlayback.toggleFullscreenFromState(isFullscreen: Boolean) {
    fullscreen = !isFullscreen
}

private fun MutableState<Float?>.setPendingSeek(value: Float?) {
    this.value = value
}

private fun MutableState<Boolean>.controlsShown(): Boolean = value

private fun MutableState<Boolean>.setControlsShown(value: Boolean) {
    this.value = value
}

private fun MutableState<Int>.revealKey(): Int = value

private fun MutableState<Int>.setRevealKey(value: Int) {
    this.value = value
}

private fun MutableState<Float?>.pendingSeek(): Float? = value

private fun MutableState<Boolean>.hasFocus(): Boolean = value

private fun MutableState<Boolean>.setHasFocus(value: Boolean) {
    this.value = value
}

private fun MutableState<Int>.lastJump(): Int = value

private fun MutableState<Int>.setLastJump(value: Int) {
    this.value = value
}

/**
 * Controls are forced visible here, never toggled.
 */
private fun revealControls(
    controlsShown: MutableState<Boolean>,
    revealKey: MutableState<Int>,
) {
    controlsShown.value = true
    // Incrementing even when controlsShown is already true gives each reveal a new value, so code
    // watching revealKey can tell repeated reveals apart.
    revealKey.value += 1
}

internal fun tapSurface(
    playback: CommunityPlayback,
    isTalkBackActive: AccessibilityManager?,
    controlsShown: MutableState<Boolean>,
    hasFocus: MutableState<Boolean>,
    revealKey: MutableState<Int>,
) {
    // Toggle the controls only while playing, not buffering, without touch exploration and
    // with no control focused; otherwise just bring them up.
    if (playback.playing && !playback.buffering && isTalkBackActive?.isTouchExplorationEnabled != true && !hasFocus.value) {
        // Example: while playing, not buffering, with no touch exploration and no focus, a tap
        // hides shown controls; while buffering, the same tap only shows them. A null
        // AccessibilityManager counts as exploration being off.
        controlsShown.value = !controlsShown.value
        revealKey.value += 1
    } else {
        revealControls(controlsShown, revealKey)
    }
}

/**
 * deltaSeconds is converted to milliseconds for the seek, and lastJump keeps the signed step, -10
 * or 10 from the helpers below.
 */
internal fun jumpBy(
    playback: CommunityPlayback,
    lastJump: MutableState<Int>,
    controlsShown: MutableState<Boolean>,
    revealKey: MutableState<Int>,
    deltaSeconds: Int,
) {
    // Example: at 42 000 ms a forward jump seeks to 52 000 ms; the target is computed here without
    // clamping to the duration.
    playback.seek(playback.currentPosition + deltaSeconds * 1_000L)
    lastJump.value = deltaSeconds
    revealControls(controlsShown, revealKey)
}

internal fun seekBackward(
    playback: CommunityPlayback,
    lastJump: MutableState<Int>,
    controlsShown: MutableState<Boolean>,
    revealKey: MutableState<Int>,
) {
    jumpBy(playback, lastJump, controlsShown, revealKey, -10)
}

internal fun seekForward(
    playback: CommunityPlayback,
    lastJump: MutableState<Int>,
    controlsShown: MutableState<Boolean>,
    revealKey: MutableState<Int>,
) {
    jumpBy(playback, lastJump, controlsShown, revealKey, 10)
}

private fun togglePlaybackAndReveal(
    playback: CommunityPlayback,
    controlsShown: MutableState<Boolean>,
    revealKey: MutableState<Int>,
) {
    playback.togglePlayback()
    revealControls(controlsShown, revealKey)
}

private fun exitFullscreen(playback: CommunityPlayback) {
    playback.fullscreen = false
}
