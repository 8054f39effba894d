/*
 * Holds the fixed text, icons and spacing of a courier request-creation screen as top-level
 * composable lambdas, each built once when the file's class is first loaded. Values with a
 * RowScope receiver match the content slot of Material3 buttons, the LazyItemScope one matches an
 * item block of a lazy list, and receiverless ones fit plain slots such as labels or titles. No
 * value holds state, so they can be reused anywhere in any order.
 */
package com.selnenix.vl.courier.create

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.selnenix.vl.courier.components.CourierColors

/**
 * White text is fixed regardless of theme, so it reads only on a dark or coloured filled button.
 */
internal val ContinueButtonText: @Composable RowScope.() -> Unit = { Text("Продолжить", color = Color.White) }

/**
 * With no color set, the text takes the enclosing button's content color.
 */
internal val CancelOutlinedButtonText: @Composable RowScope.() -> Unit = { Text("Отмена") }

/**
 * Has no receiver, so it fits any plain () -> Unit slot, such as a dialog title.
 */
internal val PriceChangedText: @Composable () -> Unit = {
    Text(
        text = "Цена изменилась",
        fontWeight = FontWeight.Bold,
    )
}

/**
 * A null contentDescription makes accessibility services skip the icon; the 18dp size and hint
 * tint match PhoneIcon.
 */
internal val PersonIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Person,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = CourierColors.textHint,
    )
}

internal val PhoneIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Phone,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = CourierColors.textHint,
    )
}

/**
 * The typography is read from MaterialTheme during composition, so it follows the current theme.
 */
internal val AddCommentTextButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = "+ Добавить комментарий",
        color = CourierColors.info,
        style = MaterialTheme.typography.bodyMedium,
    )
}

internal val CommentLabel: @Composable () -> Unit = { Text("Комментарий (необязательно)") }

internal val HideTextButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = "Скрыть",
        color = CourierColors.textHint,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Has the same content as UnderstoodDialogButtonText but is a separate value, so editing one
 * leaves the other unchanged.
 */
internal val UnderstoodTextButtonText: @Composable RowScope.() -> Unit = { Text("Понятно") }

internal val UnderstoodDialogButtonText: @Composable RowScope.() -> Unit = { Text("Понятно") }

/**
 * Inside the button's Row, the 17dp map icon and the label are separated by a 4dp spacer.
 */
internal val MapLinkContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Default.Map,
        contentDescription = null,
        modifier = Modifier.size(17.dp),
        tint = CourierColors.info,
    )
    Spacer(Modifier.width(4.dp))
    Text(
        text = "Карта",
        color = CourierColors.info,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * The LazyItemScope receiver lets this be passed directly as a lazy list item, giving a 16dp
 * vertical gap.
 */
internal val ListSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(16.dp)) }

internal val CloseTextButtonText: @Composable RowScope.() -> Unit = { Text("Закрыть") }

/**
 * Uses the same layout as MapLinkContent but a 16dp icon and bodyMedium text instead of SemiBold.
 */
internal val FindOnMapTextButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Default.Map,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = CourierColors.info,
    )
    Spacer(Modifier.width(4.dp))
    Text(
        text = "Найти на карте",
        color = CourierColors.info,
        style = MaterialTheme.typography.bodyMedium,
    )
}

internal val PointCorrectTextButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = "Точка верна",
        color = CourierColors.info,
        style = MaterialTheme.typography.bodyMedium,
    )
}

internal val AddressFromProfileTextButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = "Адрес из профиля",
        color = CourierColors.info,
        style = MaterialTheme.typography.bodyMedium,
    )
}

internal val DeliveryAddressLabel: @Composable () -> Unit = {
    Text(
        text = "Адрес доставки",
        fontWeight = FontWeight.Bold,
    )
}

internal val AddressOnlyForThisRequestLabel: @Composable () -> Unit = {
    Text(
        text = "Адрес только для этой заявки",
    )
}

internal val SaveButtonText: @Composable RowScope.() -> Unit = { Text("Сохранить", color = Color.White) }

/**
 * Has the same content as CancelOutlinedButtonText, kept as a separate value.
 */
internal val CancelOutlinedDialogButtonText: @Composable RowScope.() -> Unit = { Text("Отмена") }

/**
 * Its titleSmall style matches ApplyButtonText, so the two buttons of the pair are the same size.
 */
internal val CancelOutlinedTitleSmallText: @Composable RowScope.() -> Unit = {
    Text(
        text = "Отмена",
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold,
    )
}

internal val ApplyButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = "Применить",
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.Bold,
        color = Color.White,
    )
}
