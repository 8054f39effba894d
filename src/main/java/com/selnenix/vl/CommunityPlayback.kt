/*
 * Owns a single Media3 player for community post videos, exposes its state as Compose-observable
 * properties and feeds watch analytics. play always builds a fresh player after calling release,
 * which flushes the current session and, unless the same post and video are replayed, drops the
 * session, media and saved position. A listener on each player mirrors buffering, playing and
 * ended state, opens an analytics session when playback starts, and calls sample and flush on
 * pauses, ends and errors so each flush enqueues a cumulative progress event. attach and detach
 * move the one player between PlayerView instances, and release must run before the object is
 * dropped so the player is freed.
 */
package com.selnenix.vl

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView
import org.json.JSONObject

class CommunityPlayback(private val context: Context) {
    /**
     * Replaced on every play and set to null by release, so readers must expect a new instance or
     * null.
     */
    var player by mutableStateOf<ExoPlayer?>(null)
        private set

    /**
     * Cleared by every release while lastPostId survives a release that keeps the session, which
     * is why flush falls back to lastPostId and action checks it.
     */
    var postId by mutableStateOf<Int?>(null)
        private set

    var fullscreen by mutableStateOf(false)

    var error by mutableStateOf(false)
        private set

    var buffering by mutableStateOf(false)
        private set

    /**
     * Starts true so a new video plays silently; only a replay of the same post and video carries
     * sound over.
     */
    var muted by mutableStateOf(true)
        private set

    var playing by mutableStateOf(false)
        private set

    var ended by mutableStateOf(false)
        private set

    var currentPosition by mutableStateOf(0L)
        private set

    var bufferedPosition by mutableStateOf(0L)
        private set

    /**
     * Stays null unless the video has analytics enabled and a non-empty session id was obtained
     * when playback started.
     */
    private var session: VideoSession? = null
    private var media: CommunityVideoDto? = null
    private var lastPostId: Int? = null
    private var view: PlayerView? = null

    @Suppress("UnsafeOptInUsageError")
    fun currentMedia(): CommunityVideoDto? =
        media

    @Suppress("UnsafeOptInUsageError")
    fun play(id: Int, video: CommunityVideoDto) {
        // The position and sound state are kept only when the same video of the same post is played again.
        val reused = lastPostId == id && media?.id == video.id
        val current = player
        // Example: replaying the same post and video after pausing at 12,000 ms of a 30,000 ms
        // clip resumes at 12,000; if the position had reached 30,000 or the session had ended it
        // restarts at 0.
        val resumed = if (reused && !ended) {
            val finished = session?.ended == true
            val complete = (current?.currentPosition ?: position) >= video.durationMs
            when {
                finished -> 0L
                complete -> 0L
                current != null -> current.currentPosition
                else -> position
            }
        } else {
            0L
        }
        val hasSound = reused && !muted
        // Must come after resumed and hasSound are computed, because release nulls the player and
        // resets ended, and with clear it also wipes media, session and the saved position.
        release(clear = !reused)
        error = false
        postId = id
        lastPostId = id
        media = video
        muted = !hasSound

        // If building the cached factory throws or yields null, playback uses a plain HTTP source
        // with no disk cache.
        val upstream = runCatching {
            CommunityVideoCache.factory(context, video.cacheMb)
        }.getOrNull() ?: DefaultHttpDataSource.Factory()
        val next = ExoPlayer.Builder(context).build()
        player = next
        // The second argument turns audio focus handling on only when sound is on, so a muted
        // preview does not take focus from other audio.
        next.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(),
            hasSound,
        )
        next.setHandleAudioBecomingNoisy(true)
        next.volume = if (hasSound) 1f else 0f
        next.addListener(
            object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    buffering = state == Player.STATE_BUFFERING
                    ended = state == Player.STATE_ENDED
                    // The last stretch is sampled and the session marked ended before flushing, so
                    // the final event carries ended = true.
                    if (state == Player.STATE_ENDED) {
                        sample()
                        session?.ended = true
                        flush()
                    }
                }

                override fun onIsPlayingChanged(value: Boolean) {
                    playing = value
                    // A new session is requested only on the first start or after the previous one
                    // ended, so pause and resume keep one playback id; flush returns early if no
                    // session was created.
                    if (value && video.analytics && (session == null || session?.ended == true)) {
                        val id = CommunityApi.videoAnalyticsSession()
                        if (id.isNotEmpty()) {
                            session = VideoSession(id)
                        }
                        flush()
                    }
                    // Playing sets the start mark and clock for the next stretch; pausing samples
                    // first and then clears the mark, so a new mark is taken when playback
                    // resumes.
                    if (value) {
                        session?.previousPosition = next.currentPosition
                        session?.previousClock = SystemClock.elapsedRealtime()
                    } else {
                        sample()
                        session?.previousPosition = null
                        flush()
                    }
                }

                override fun onPositionDiscontinuity(
                    previous: Player.PositionInfo,
                    current: Player.PositionInfo,
                    reason: Int,
                ) {
                    // Only seeks clear the start mark; other discontinuities leave it in place.
                    if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                        session?.previousPosition = null
                    }
                }

                // The error flag stays set until the next play resets it.
                override fun onPlayerError(value: PlaybackException) {
                    error = true
                    buffering = false
                    flush()
                }
            },
        )

        // resumed is the start position in milliseconds, so the player opens at the saved point.
        next.setMediaSource(
            ProgressiveMediaSource.Factory(upstream)
                .createMediaSource(MediaItem.fromUri(video.url)),
            resumed,
        )
        next.prepare()
        next.playWhenReady = true
    }

    @Suppress("UnsafeOptInUsageError")
    fun sample() {
        val video = media ?: return
        val exo = player ?: return
        updateProgress()
        session?.sample(exo.currentPosition, video.durationMs)
    }

    @Suppress("UnsafeOptInUsageError")
    fun updateProgress() {
        // Clamped to the declared duration, e.g. a reported 30,250 ms on a 30,000 ms clip shows as
        // 30,000.
        val duration = media?.durationMs?.toLong() ?: return
        val exo = player ?: return
        currentPosition = exo.currentPosition.coerceIn(0L, duration)
        bufferedPosition = exo.bufferedPosition.coerceIn(0L, duration)
    }

    fun flush() {
        val current = session ?: return
        // After a release that kept the session, postId is null, so lastPostId still identifies
        // the post.
        val post = postId ?: lastPostId ?: return
        val video = media ?: return
        // Every flush bumps the sequence, so events for one playback id are ordered, and each
        // carries cumulative totals rather than deltas.
        current.sequence += 1
        // Example: spans 0..5,000 and 8,000..10,000 give 7,000 ms covered, capped at the duration;
        // watched_ms is the larger of this and the session's watched value, capped at 3,600,000
        // ms.
        val covered = current.spans.sumOf { it.last - it.first }.coerceAtMost(video.durationMs.toLong())
        CommunityVideoEvents.enqueue(
            current.auth,
            current.id,
            JSONObject()
                .put("post_id", post)
                .put("video_id", video.id)
                .put("playback_id", current.id)
                .put("sequence", current.sequence)
                .put("watched_ms", maxOf(covered, current.watched).coerceAtMost(3_600_000L))
                .put("covered_ms", covered)
                .put("ended", current.ended)
                .put("clicked", current.clicked),
        )
    }

    fun action(id: Int) {
        // Clicks on any post other than the last one played are ignored.
        if (id != lastPostId) return
        session?.clicked = true
        flush()
    }

    @Suppress("UnsafeOptInUsageError")
    fun toggleSound() {
        // With no player only the flag changes, and play reads it only when the same post and
        // video are replayed.
        muted = !muted
        player?.let {
            it.setAudioAttributes(it.audioAttributes, !muted)
            it.volume = if (muted) 0f else 1f
        }
    }

    fun pause() {
        player?.pause()
    }

    fun seek(timeMs: Long) {
        session?.previousPosition = null
        // Clamped to 0..duration, or to 0 when no media is loaded.
        currentPosition = timeMs.coerceIn(0L, media?.durationMs?.toLong() ?: 0L)
        player?.seekTo(currentPosition)
    }

    fun togglePlayback() {
        val exo = player ?: return
        if (exo.isPlaying) {
            pause()
        } else {
            // After the end the player sits at the last position, so it is rewound to 0 before
            // playing.
            if (ended) seek(0L)
            exo.play()
        }
    }

    @Suppress("UnsafeOptInUsageError")
    fun release(clear: Boolean = false) {
        pause()
        // Saved before the player is freed so a later play of the same video can resume from it.
        position = player?.currentPosition ?: position
        flush()
        view?.player = null
        view = null
        player?.release()
        player = null
        postId = null
        fullscreen = false
        buffering = false
        playing = false
        ended = false
        // currentPosition keeps showing the saved point after release unless clear resets it to 0.
        currentPosition = position
        bufferedPosition = 0L
        if (clear) {
            session = null
            media = null
            lastPostId = null
            position = 0L
            currentPosition = 0L
        }
    }

    @Suppress("UnsafeOptInUsageError")
    fun attach(target: PlayerView) {
        val exo = player ?: return
        // Skips the switch when target already shows this player.
        if (target == view && target.player == exo) return
        // Moves the player from the previous view, which may be null, onto target.
        PlayerView.switchTargetView(exo, view, target)
        view = target
    }

    fun detach(target: PlayerView) {
        // The target is unbound either way, but forgotten only if it is the current view.
        if (view == target) view = null
        target.player = null
    }

    /**
     * Last known position in milliseconds, used by play to resume when no live player exists.
     */
    private var position = 0L
}
