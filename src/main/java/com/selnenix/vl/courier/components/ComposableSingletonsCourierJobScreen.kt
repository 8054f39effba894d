/*
 * Holds reusable, stateless composable lambdas for the courier job screen: button labels, dialog
 * titles and hints, and icon badges for the payment, navigation, GPS and SMS flows. Values typed
 * `RowScope.() -> Unit` fit content slots that provide a RowScope, such as Material3 buttons.
 * Plain `() -> Unit` values fit title, text or icon slots. Colours come from CourierColors, except
 * the door label, which uses a literal colour. The two surface values call their matching icon
 * values when they compose.
 */
package com.selnenix.vl.courier.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The RowScope receiver lets this be passed directly as a button's content slot, where a plain `()
 * -> Unit` would not type-check.
 */
val retryButtonLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text("Повторить", fontWeight = FontWeight.SemiBold)
}

val refreshStatusLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Обновить состояние заявки")
}

val paymentQuestionText: @Composable (() -> Unit) = @Composable {
    Text("Как клиент оплатил?", color = CourierColors.textPrimary, fontWeight = FontWeight.Bold)
}

/**
 * The hint assumes the caller compares the chosen method against the one the point specified; this
 * lambda only renders text.
 */
val factualMethodHint: @Composable (() -> Unit) = @Composable {
    Text(
        "Выберите фактический способ. Если он отличается от указанного точкой, точка получит уведомление.",
        color = CourierColors.textSecondary,
    )
}

val terminalLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Терминал")
}

val cashLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Наличные", color = CourierColors.info)
}

/**
 * Padding is applied before size, so the icon takes 10 + 24 + 10 = 44dp, and the circular surface
 * around it ends up 44dp wide. A null contentDescription marks it as decorative.
 */
val errorIcon: @Composable (() -> Unit) = @Composable {
    Icon(
        Icons.Default.ErrorOutline,
        contentDescription = null,
        modifier = Modifier.padding(10.dp).size(24.dp),
        tint = CourierColors.errorText,
    )
}

/**
 * errorIcon is read and invoked at composition time, so CircleShape clips this Surface's
 * background to a circle around the 44dp icon.
 */
val errorIconSurface: @Composable (() -> Unit) = @Composable {
    Surface(
        shape = CircleShape,
        color = CourierColors.errorContainer,
    ) { errorIcon() }
}

val paymentFailedTitle: @Composable (() -> Unit) = @Composable {
    Text(
        "Оплату принять не удалось",
        color = CourierColors.textPrimary,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        lineHeight = 24.sp,
    )
}

val reasonLabel: @Composable (() -> Unit) = @Composable { Text("Причина") }

val reasonExample: @Composable (() -> Unit) = @Composable {
    Text("Например, клиент отказался от оплаты")
}

val confirmLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Подтвердить", fontWeight = FontWeight.Bold)
}

/**
 * This value, cancelTextInfo and gpsCancelLabel render identical text and colour but are separate
 * values, so editing one leaves the other two unchanged.
 */
val cancelOutlinedLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Отмена", color = CourierColors.info)
}

val navigatorMissingText: @Composable (() -> Unit) = @Composable {
    Text("Яндекс Навигатор не установлен", color = CourierColors.textPrimary, fontWeight = FontWeight.Bold)
}

val installNavigatorLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Установить Яндекс Навигатор", color = CourierColors.info)
}

val openYandexMapsLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Открыть в Яндекс Картах")
}

val cancelTextInfo: @Composable RowScope.() -> Unit = @Composable {
    Text("Отмена", color = CourierColors.info)
}

/**
 * Same 44dp geometry as errorIcon, but it uses a location icon with the warning tint so it can be
 * paired with warningContainer below.
 */
val warningIcon: @Composable (() -> Unit) = @Composable {
    Icon(
        Icons.Default.LocationOn,
        contentDescription = null,
        modifier = Modifier.padding(10.dp).size(24.dp),
        tint = CourierColors.warningText,
    )
}

val warningIconSurface: @Composable (() -> Unit) = @Composable {
    Surface(
        shape = CircleShape,
        color = CourierColors.warningContainer,
    ) { warningIcon() }
}

val gpsProblemTitle: @Composable (() -> Unit) = @Composable {
    Text("Проблема с GPS", color = CourierColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
}

/**
 * The count of 10 exists only as literal text here. Nothing in this file ties it to an actual
 * check counter, so any change to that threshold must be mirrored in this string by hand.
 */
val gpsHelpText: @Composable (() -> Unit) = @Composable {
    Text(
        "После 10 неудачных проверок статус «Я на точке» будет поставлен принудительно. Сервис получит уведомление об этом действии.",
        color = CourierColors.textSecondary,
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
        lineHeight = 20.sp,
    )
}

val okLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("ОК", fontWeight = FontWeight.Bold)
}

val gpsCancelLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Отмена", color = CourierColors.info)
}

/**
 * Together with failedLabel, maxLines = 1 at 13sp keeps the label to a single line. Longer text is
 * cut off by Text's default overflow rather than wrapping.
 */
val paymentAcceptedLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Оплата принята", fontSize = 13.sp, maxLines = 1)
}

val failedLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Не удалось", fontSize = 13.sp, maxLines = 1)
}

val handedCashLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Передал наличные витрине", fontSize = 13.sp)
}

/**
 * This is the only icon here with a content description, so accessibility services announce it.
 * All the other icons are decorative.
 */
val chatIcon: @Composable (() -> Unit) = @Composable {
    Icon(
        Icons.AutoMirrored.Filled.Chat,
        contentDescription = "Чат по заявке",
    )
}

/**
 * The fixed ARGB colour bypasses CourierColors, so palette changes there do not affect this label.
 * The padding is on the Text itself, giving an inset inside any background the caller supplies.
 */
val doorLabel: @Composable (() -> Unit) = @Composable {
    Text(
        "ДО ДВЕРИ КВАРТИРЫ",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        color = Color(0xFFBE123C),
        fontSize = 12.sp,
        fontWeight = FontWeight.ExtraBold,
    )
}

val noteLabel: @Composable (() -> Unit) = @Composable {
    Text("Заметка / QR-код", fontSize = 12.sp)
}

/**
 * smsRowNotSent and smsRowSent share the same layout and differ only in icon tint (textHint versus
 * info) and message. The caller chooses which one to show.
 */
val smsRowNotSent: @Composable (() -> Unit) = @Composable {
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 16dp icon plus the 8dp spacer starts the text 24dp after the row's 10dp horizontal
        // padding.
        Icon(Icons.Default.Email, contentDescription = null, modifier = Modifier.size(16.dp), tint = CourierColors.textHint)
        Spacer(Modifier.width(8.dp))
        Text(
            "Клиенту ссылку ещё не отправляли — отправьте SMS",
            color = CourierColors.textSecondary,
            fontSize = 13.sp,
        )
    }
}

val smsRowSent: @Composable (() -> Unit) = @Composable {
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.Email, contentDescription = null, modifier = Modifier.size(16.dp), tint = CourierColors.info)
        Spacer(Modifier.width(8.dp))
        Text(
            "Когда нажмёте «Везу клиенту», СЕРВИС сам отправит клиенту SMS со ссылкой",
            color = CourierColors.textSecondary,
            fontSize = 13.sp,
        )
    }
}

val transferLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Передать заявку", fontSize = 13.sp)
}
