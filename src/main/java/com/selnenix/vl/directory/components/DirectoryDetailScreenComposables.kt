/*
 * Holds icons and labels for the card detail screen as composable lambdas kept in one object, so
 * each is created once and the same instance is passed every time a screen uses it. The labels
 * cover deleting a card, a lack of crystals, complaints, sending and extending. Values with a
 * RowScope receiver fit button content slots, and values without one fit slots that take a plain
 * composable.
 */
package com.selnenix.vl.directory.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object DirectoryDetailScreenComposables {
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = DirectoryColors.textSecondary)
    }

    /**
     * Texts without an explicit colour take the surrounding content colour, so the button they sit
     * in decides how they look.
     */
    val deleteButtonText: @Composable RowScope.() -> Unit = {
        Text("Удалить")
    }

    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    val deleteCardQuestion: @Composable () -> Unit = {
        Text("Удалить карточку?")
    }

    val toBalanceText: @Composable RowScope.() -> Unit = {
        Text("К балансу")
    }

    val closeText: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }

    val notEnoughCrystalsText: @Composable () -> Unit = {
        Text("Недостаточно кристаллов")
    }

    /**
     * The padding is applied before the height, so the total height is the navigation bar inset
     * plus 16dp; with a 48dp inset the spacer takes 64dp.
     */
    val navigationBarSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.navigationBarsPadding().height(16.dp))
    }

    val shareIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Share, contentDescription = "Поделиться", tint = Color.White)
    }

    val complaintIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Flag, contentDescription = "Пожаловаться", tint = Color.White)
    }

    /**
     * This is the same arrow as backIcon, but it is tinted white instead of textSecondary.
     */
    val backIconWhite: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = Color.White)
    }

    /**
     * Draws exactly like shareIcon, but as a separate value, so changing one leaves the other as
     * it is.
     */
    val shareIconAlt: @Composable () -> Unit = {
        Icon(Icons.Default.Share, contentDescription = "Поделиться", tint = Color.White)
    }

    val complaintIconAlt: @Composable () -> Unit = {
        Icon(Icons.Default.Flag, contentDescription = "Пожаловаться", tint = Color.White)
    }

    val cancelOutlinedText: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    /**
     * onInfo overrides the button's content colour, unlike sendText below, which inherits it.
     */
    val sendButtonText: @Composable RowScope.() -> Unit = {
        Text("Отправить", color = DirectoryColors.onInfo)
    }

    val continueButtonText: @Composable RowScope.() -> Unit = {
        Text("Продлить", color = DirectoryColors.onInfo)
    }

    val toBalanceOnInfoText: @Composable RowScope.() -> Unit = {
        Text("К балансу", color = DirectoryColors.onInfo)
    }

    val sendText: @Composable RowScope.() -> Unit = {
        Text("Отправить")
    }

    val cancelText: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    val complainOnCardText: @Composable () -> Unit = {
        Text("Пожаловаться на карточку")
    }
}
