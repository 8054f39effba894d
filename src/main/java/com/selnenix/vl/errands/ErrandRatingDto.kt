/*
 * Average rating with count, rendered as a label.
 */
package com.selnenix.vl.errands

import java.util.Locale

data class ErrandRatingDto(
    val avg: Double?,
    val count: Int,
) {
    val label: String
        get() {
            val avg = avg
            // Locale.US keeps a dot separator, e.g. avg 4.67 and count 3 give "★ 4.7 (3)".
            return if (avg != null) "★ ${String.format(Locale.US, "%.1f", avg)} ($count)" else "Нет оценок"
        }
}
