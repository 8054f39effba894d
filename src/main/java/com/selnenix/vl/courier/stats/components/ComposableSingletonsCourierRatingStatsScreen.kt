/*
 * Stored composable lambdas supply the fixed, data-independent rows of a lazy reviews list and the
 * text of its empty state, with colors drawn from CourierColors. Because each is a val, every
 * access yields the same lambda instance rather than a new one. The lazy-item rows run in
 * LazyItemScope, while the empty-state text is a ColumnScope lambda used only nested inside the
 * empty-state card.
 */
package com.selnenix.vl.courier.stats.components

import androidx.compose.foundation.layout.ColumnScope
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

import com.selnenix.vl.courier.components.CourierColors
import com.selnenix.vl.courier.components.CourierSectionCard

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsCourierRatingStatsScreen {
    val topSpacer: @Composable (LazyItemScope.() -> Unit) = {
        Spacer(Modifier.height(2.dp))
    }

    val reviewsTitle: @Composable (LazyItemScope.() -> Unit) = {
        Text(
            "Отзывы заказчиков",
            modifier = Modifier.padding(top = 4.dp),
            color = CourierColors.textPrimary,
            fontWeight = FontWeight.Bold,
        )
    }

    val emptyReviewsContent: @Composable (ColumnScope.() -> Unit) = {
        Text(
            "Отзывов пока нет. Они появятся, когда заказчики оценят доставки",
            color = CourierColors.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    /**
     * Calling emptyReviewsContent here compiles only because the CourierSectionCard content lambda
     * provides a ColumnScope receiver.
     */
    val emptyReviewsCard: @Composable (LazyItemScope.() -> Unit) = {
        CourierSectionCard {
            emptyReviewsContent()
        }
    }

    val bottomSpacer: @Composable (LazyItemScope.() -> Unit) = {
        Spacer(Modifier.height(20.dp))
    }
}
