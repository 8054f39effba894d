/*
 * Holds fixed, stateless composable blocks for lazy-list items: a centered loading spinner,
 * Russian section headers, vertical spacers and a "no notifications" card. Each is an extension on
 * LazyItemScope, so it can only run as item content inside a lazy list. Being object fields, each
 * lambda is built once and the same instance is reused wherever it is referenced. They share no
 * state and need no call order.
 */
package com.selnenix.vl.partner.finance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selnenix.vl.partner.PartnerColors
import com.selnenix.vl.partner.components.PartnerInfoCard
import com.selnenix.vl.partner.components.PartnerSectionHeader

/**
 * Every field is a plain constant composable, and none takes parameters, so text and sizes cannot
 * vary per call.
 */
object ComposableSingletonsPartnerFinanceScreen {
    /**
     * Fills the row width and centers the spinner horizontally; 24dp padding on all sides makes
     * the row 48dp taller than the indicator itself.
     */
    @JvmField
    val `lambda-1`: @Composable LazyItemScope.() -> Unit = {
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
        ) {
            // Indeterminate because no progress value is passed, so it animates until the item
            // leaves composition.
            CircularProgressIndicator(
                color = PartnerColors.info,
                strokeWidth = 2.dp,
            )
        }
    }

    @JvmField
    val `lambda-2`: @Composable LazyItemScope.() -> Unit = {
        PartnerSectionHeader("Денежные потоки")
    }

    @JvmField
    val `lambda-3`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(4.dp))
    }

    @JvmField
    val `lambda-4`: @Composable LazyItemScope.() -> Unit = {
        PartnerSectionHeader("Остатки и обязательства")
    }

    @JvmField
    val `lambda-5`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(8.dp))
    }

    /**
     * Same 8dp gap as lambda-5; lambda-3, 7, 10, 12 and 14 give 4dp instead.
     */
    @JvmField
    val `lambda-6`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(8.dp))
    }

    @JvmField
    val `lambda-7`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(4.dp))
    }

    @JvmField
    val `lambda-8`: @Composable LazyItemScope.() -> Unit = {
        PartnerSectionHeader("Кристаллы")
    }

    @JvmField
    val `lambda-9`: @Composable LazyItemScope.() -> Unit = {
        PartnerSectionHeader("Операционный контроль")
    }

    @JvmField
    val `lambda-10`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(4.dp))
    }

    @JvmField
    val `lambda-11`: @Composable LazyItemScope.() -> Unit = {
        PartnerSectionHeader("Структура расходов")
    }

    @JvmField
    val `lambda-12`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(4.dp))
    }

    @JvmField
    val `lambda-13`: @Composable LazyItemScope.() -> Unit = {
        PartnerSectionHeader("Динамика (последние 10 дней)")
    }

    @JvmField
    val `lambda-14`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(4.dp))
    }

    @JvmField
    val `lambda-15`: @Composable LazyItemScope.() -> Unit = {
        PartnerSectionHeader("Контроль")
    }

    /**
     * Passes two fixed strings and null as the third argument, so the card content never changes.
     */
    @JvmField
    val `lambda-16`: @Composable LazyItemScope.() -> Unit = {
        PartnerInfoCard("Нет уведомлений", "OK", null)
    }
}
