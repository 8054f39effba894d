package com.selnenix.vl.home

/**
 * Returns true when at least half of the banner lies within the viewport.
 */
fun isBannerHalfVisible(
    offset: Int,
    size: Int,
    viewportStart: Int,
    viewportEnd: Int,
): Boolean {
    if (size <= 0) return false
    val visible = minOf(offset + size, viewportEnd) - maxOf(offset, viewportStart)
    return visible.toFloat() >= size * 0.5f
}

/** Returns next banner id in cycle given direction; falls back to the first id when [current] is not in the cycle. */
fun nextBannerId(cycle: List<Int>, current: Int, forward: Boolean): Int? {
    if (cycle.isEmpty()) return null
    val idx = cycle.indexOf(current).takeIf { it >= 0 } ?: return cycle.first()
    // Adding cycle.size keeps the index non-negative. Going backward from index 0 of 3 gives (0 -
    // 1 + 3) % 3 = 2, the last banner.
    val next = if (forward) (idx + 1) % cycle.size else (idx - 1 + cycle.size) % cycle.size
    return cycle[next]
}
