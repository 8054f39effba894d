/*
 * Renders one row of a lazy list of photo-check reviews as a clickable elevated card with the
 * courier name and a secondary info line. The class holds the whole list, the open callback and a
 * Context. Content looks up the DTO by index, so the index must be valid for items. A click passes
 * the DTO's id to onOpen.
 */
package com.selnenix.vl.courier.dispatch.components

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.CourierPhotoCheckReviewDto
import com.selnenix.vl.CourierUi
import com.selnenix.vl.courier.components.CourierColors

class PhotoCheckListItem(
    private val items: List<CourierPhotoCheckReviewDto>,
    private val onOpen: (Int) -> Unit,
    private val context: Context,
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        val dto = items[index]
        // The click lambda is remembered and rebuilt only when onOpen or the DTO changes, so
        // recompositions keep the same instance.
        val onClick = remember(onOpen, dto) { { onOpen(dto.id) } }
        ElevatedCard(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.elevatedCardColors(containerColor = CourierColors.cardBackground),
        ) {
            Column(modifier = Modifier.padding(14.dp)) {
                Text(
                    text = dto.courierName,
                    color = CourierColors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                val typeLabel = dto.transportType?.let { CourierUi.typeLabel(context, it) }
                val submitted = dispatchDateTime(dto.submittedAt, dto.serviceCityTimezone)
                // Null parts are dropped before joining with " · ", so with no transport type, no
                // submit time and three files the line is just "фото: 3".
                val info = listOfNotNull(
                    typeLabel,
                    submitted?.let { "отправлено $it" },
                    "фото: ${dto.files.size}",
                ).joinToString(" · ")
                Text(
                    text = info,
                    modifier = Modifier.padding(top = 4.dp),
                    color = CourierColors.textSecondary,
                    fontSize = 13.sp,
                )
            }
        }
    }
}
