/*
 * Two composables tie a CommunityPlayback to the screen. BindCommunityPlayback registers
 * lifecycle-driven release and runs a timed sampling loop. CommunityVideoPreview picks what to
 * draw from whether playback.player is null: a poster with a play button, or a PlayerView with
 * controls. The preview only reads the player and calls start, so release, sampling and flushing
 * happen only through the binding composable given the same playback.
 */
package com.selnenix.vl

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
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

@Composable
fun CommunityVideoPreview(
    index: Int,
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
        val width = maxWidth
        // With maxHeight 400dp and videoHeight 220dp the box is 220dp tall, and an unbounded
        // maxHeight also yields videoHeight.
        val height = minOf(maxHeight, videoHeight)
        Surface(color = Color.Black, modifier = Modifier.size(width, height)) {
            Box {
                if (playback.player == null) {
                    AsyncImage(
                        model = mediaUrl(video.poster),
                        contentDescription = video.title,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                    IconButton(onClick = { playback.start() }, modifier = Modifier.align(Alignment.Center).size(72.dp)) {
                        Icon(
                            imageVector = Icons.Rounded.PlayArrow,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.onPrimary,
                            modifier = Modifier.size(48.dp),
                        )
                    }
                }
                else {
                    // The factory runs only when the view is created, and no update lambda is
                    // given, so the player is assigned once per view.
                    AndroidView(
                        factory = { context -> PlayerView(context).apply { player = playback.player } },
                        modifier = Modifier.fillMaxSize(),
                    )
                    CommunityVideoControls(playback = playback, modifier = Modifier.align(Alignment.BottomCenter))
                }
            }
        }
    }
}
