/*
 * Releases the shared playback each time the collected flow emits false, and ignores true.
 */
package com.selnenix.vl

import kotlinx.coroutines.flow.FlowCollector

internal class CommunityPlaybackCollector(
    private val playback: CommunityPlayback,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) {
            playback.release()
        }
    }
}
