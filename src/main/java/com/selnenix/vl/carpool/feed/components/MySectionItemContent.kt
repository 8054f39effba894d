/*
 * Shows the user's own carpool request at items[index] as a MyRequestCard with a "from → to"
 * title, a subtitle, the status and the comment, if any.
 */
package com.selnenix.vl.carpool.feed.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.selnenix.vl.carpool.CarpoolRequestDto

/**
 * `@Composable (LazyItemScope, Int) -> Unit` — содержимое элемента `items[index]` для
 * Compose LazyListScope.items: карточка собственной заявки.
 */
internal class MySectionItemContent(
    private val items: List<CarpoolRequestDto>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            val dto = items[index]
            // A null or blank timeAfter adds nothing, so the subtitle reads "<date> • 2 мест"; a
            // value such as "18:00" gives "<date> после 18:00 • 2 мест".
            val afterPart = dto.timeAfter?.takeIf { it.isNotBlank() }?.let { " после $it" } ?: ""
            MyRequestCard(
                routeTitle = "${dto.fromCity} → ${dto.toCity}",
                subtitle = "${dto.date}$afterPart • ${dto.seatsNeeded} мест",
                status = dto.status,
                note = dto.comment?.takeIf { it.isNotBlank() },
            )
        }
    }
}
