/*
 * Draws a full-screen video layer while the given playback is in fullscreen mode and has a current
 * media item, and draws nothing otherwise. It finds the hosting Activity, ties a disposable effect
 * to that activity and the media id, sends system back to the playback, and shows either an error
 * screen with retry and close buttons or the playing surface, depending on the playback's error
 * flag.
 */
package com.selnenix.vl

import android.app.Activity
import android.content.ContextWrapper
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeContent
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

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
        registerFullscreenEffect(activity, context, dto, this)
    }
    BackHandler { playback.exitFullscreenOnBack() }

    Box(Modifier.fillMaxSize().background(Color(0xFF171B24))) {
        if (playback.error) {
            VideoBackdrop(dto, true)
            // The backdrop fills the whole screen, while the buttons are padded inside the
            // safe-content insets so they stay clear of system bars and cutouts.
            Box(Modifier.matchParentSize().windowInsetsPadding(WindowInsets.safeContent)) {
                Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    VideoButton(Icons.Filled.Replay, "Повторить загрузку", size = 60.dp, iconSize = 32.dp) {
                        retryPlayback(playback, dto)
                    }
                    Text("Не удалось загрузить видео", color = Color.White)
                }
                VideoButton(Icons.Filled.Close, "Закрыть видео", modifier = Modifier.align(Alignment.TopEnd)) {
                    closeVideo(playback)
                }
            }
        } else {
            VideoPlaybackSurface(playback, dto, Modifier.fillMaxSize(), showControls = true)
        }
    }
}
