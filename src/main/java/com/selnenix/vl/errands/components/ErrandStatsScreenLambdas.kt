/*
 * Provides the fixed lazy-list items of the errand stats screen as object vals: spacers, a reviews
 * heading and a card holding the no-reviews message. Each lambda is created once and the same
 * instance is reused wherever it is placed.
 */
package com.selnenix.vl.errands.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.selnenix.vl.courier.components.CourierSectionCard

internal object ErrandStatsScreenLambdas {
    val spacer2Item: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(2.dp))
    }
    /**
     * Bold heading in the primary text colour; the 4.dp top padding separates it from the item
     * placed before it.
     */
    val reviewsTitle: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Отзывы заказчиков",
            modifier = Modifier.padding(top = 4.dp),
            color = ErrandsColors.textPrimary,
            fontWeight = FontWeight.Bold
        )
    }
    /**
     * Wraps the message in CourierSectionCard from the courier components, so it shares that
     * card's styling; the text is a fixed string, not built from review data.
     */
    val reviewsCard: @Composable LazyItemScope.() -> Unit = {
        CourierSectionCard {
            Text(
                "Отзывов пока нет. Они появятся, когда заказчики оценят выполненные поручения",
                color = ErrandsColors.textSecondary,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
    val spacer20Item: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(20.dp))
    }
}
