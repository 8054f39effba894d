/*
 * Tracks playback from periodic position samples, adding up watched time and keeping the covered
 * position ranges as disjoint spans.
 */
package com.selnenix.vl

import android.os.SystemClock

import java.util.UUID

/** Seek/backward/non-contiguous jumps do not count as watched time. */
internal data class VideoSession(val auth: String, val id: String = UUID.randomUUID().toString()) {
    var watched = 0L
    val spans = mutableListOf<LongRange>()
    var sequence = 0
    var ended = false
    var clicked = false
    var previousPosition: Long? = null
    var previousClock = 0L

    fun sample(position: Long, duration: Long) {
        val now = SystemClock.elapsedRealtime()
        val last = previousPosition
        previousPosition = position
        val elapsed = now - previousClock
        previousClock = now
        // A forward step counts only if it is at most 400 plus the elapsed clock time; with last
        // 1000 and elapsed 500, 1900 counts but 2000 does not.
        if (last == null || position <= last || position - last > 400L + elapsed) return
        val end = position.coerceAtMost(duration)
        if (end <= last) return
        // Credit is capped by real elapsed time, so faster-than-real-time progress is not
        // overcounted.
        watched += (end - last).coerceAtMost(elapsed)
        val span = last..end
        val overlaps = spans.filter { it.first <= span.last && it.last >= span.first }
        spans.removeAll(overlaps.toSet())
        // Merges the new range with every overlapping span, so spans 0..100 and 150..300 plus
        // 90..160 become 0..300.
        spans.add(minOf(span.first, overlaps.minOfOrNull { it.first } ?: span.first)..maxOf(span.last, overlaps.maxOfOrNull { it.last } ?: span.last))
    }
}
