/*
 * Groups the fixed text of the courier-call screen as lambdas held once in an object. This covers
 * the retry, save and confirm labels, the address dialog and its fields, the confirmation title
 * and a tariff warning. Labels with a RowScope receiver fit button content slots, and itemSpacer
 * fits a lazy-list item. The rest fill text-field or dialog slots. Colors read from MaterialTheme
 * inside these lambdas resolve at composition, so they follow the active theme.
 */
package com.selnenix.vl.food_seller.call.components

import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.ui.unit.sp

/**
 * Static composable content used by FreeCourierCallScreen.
 */
internal object ComposableSingletonsFreeCourierCallScreen {

    val retryButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Повторить",
            color = MaterialTheme.colorScheme.onPrimary,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * Adds an 8 dp gap when emitted as its own lazy-list item between other items.
     */
    val itemSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(8.dp))
    }

    val saveButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Сохранить",
            color = MaterialTheme.colorScheme.onPrimary,
        )
    }

    val editCancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    val addressDialogTitle: @Composable () -> Unit = {
        Text(
            "Адрес доставки",
            fontWeight = FontWeight.Bold,
        )
    }

    val addressFieldLabel: @Composable () -> Unit = {
        Text("Адрес")
    }

    /**
     * The label says the amount is in rubles, and the placeholder below gives 1250 as a sample
     * input.
     */
    val amountFieldLabel: @Composable () -> Unit = {
        Text("Сумма к оплате, ₽")
    }

    val amountFieldPlaceholder: @Composable () -> Unit = {
        Text("Например, 1250")
    }

    val confirmButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Подтвердить",
            color = MaterialTheme.colorScheme.onPrimary,
            fontWeight = FontWeight.Bold,
        )
    }

    val confirmCancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    val confirmDialogTitle: @Composable () -> Unit = {
        Text(
            "Проверьте вызов",
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * Warns that the chosen time falls under another hourly tariff and that the price was computed
     * for that tariff. The 10 by 7 dp padding and 11 sp text with a 14 sp line height keep the
     * banner compact.
     */
    val tariffWarningText: @Composable () -> Unit = {
        Text(
            "⚠️ Выбранное время попадает под другой часовой тариф — цена рассчитана на него.",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
            color = FreeCourierColors.warningText,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 14.sp,
        )
    }
}
