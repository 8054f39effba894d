/*
 * Chooses which date range KppDateFilterState.normalized derives.
 */
package com.selnenix.vl

internal enum class KppFilterMode {
    TODAY,
    WEEK,
    MONTH,
    PERIOD,
}
