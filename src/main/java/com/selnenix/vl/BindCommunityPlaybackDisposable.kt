/*
 * Cleanup for a Compose effect: when disposed, it stops observing the lifecycle and then releases
 * the playback.
 */
package com.selnenix.vl

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class BindCommunityPlaybackDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val playback: CommunityPlayback
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        playback.release()
    }
}
