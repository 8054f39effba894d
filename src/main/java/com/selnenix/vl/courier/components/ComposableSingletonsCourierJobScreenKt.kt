/*
 * Holds fixed pieces of the courier job screen as top-level composable lambdas: dialog titles and
 * messages, button labels, SMS hint rows and circular status badges. None takes parameters or
 * reads state, so each is built once when the file's properties are initialized, and the same
 * instance can be passed to any slot that needs it. Lambdas with a RowScope receiver fit content
 * slots that provide RowScope, and the plain ones fit untyped slots. Two badge lambdas compose
 * icon lambdas defined later in the file, and every colour comes from CourierColors except one
 * hard-coded value.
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
 * The "Got it" label never uses its RowScope receiver, but the receiver type is still needed to
 * match a RowScope content slot.
 */
internal val lambda1008233834: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Понятно")
}

internal val lambda1238452619: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Терминал")
}

/**
 * Of the two payment-method labels, only "Cash" sets its own colour (CourierColors.info);
 * "Terminal" keeps the slot's default text colour.
 */
internal val lambda1305390343: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Наличные", color = CourierColors.info)
}

internal val lambda1392139414: @Composable () -> Unit = @Composable {
    // The text says the point is notified when the actual method differs from the stated one;
    // nothing in this lambda sends that notification.
    Text(text = "Выберите фактический способ. Если он отличается от указанного точкой, точка получит уведомление.", color = CourierColors.textSecondary)
}

internal val lambda1572586066: @Composable () -> Unit = @Composable {
    Text(text = "Яндекс Навигатор не установлен", color = CourierColors.textPrimary, fontWeight = FontWeight.Bold)
}

internal val lambda1601268522: @Composable RowScope.() -> Unit = @Composable {
    // At 13sp with maxLines = 1, "Payment accepted" stays on one line, and any longer text is
    // clipped by Text's default overflow.
    Text(text = "Оплата принята", fontSize = 13.sp, maxLines = 1)
}

internal val lambda1708032030: @Composable () -> Unit = @Composable {
    // The row is 10dp side padding, a 16dp icon, an 8dp gap, then the text. The icon's null
    // contentDescription makes screen readers skip it and read only the text.
    Row(modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(
            imageVector = Icons.Default.Email,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = CourierColors.textHint
        )
        Spacer(Modifier.width(8.dp))
        Text(text = "Клиенту ссылку ещё не отправляли — отправьте SMS", color = CourierColors.textSecondary, fontSize = 13.sp)
    }
}

/**
 * Same layout as the row above, but the icon tint is info instead of textHint. This visually
 * separates "SMS will be sent automatically" from "SMS not sent yet".
 */
internal val lambda189455302: @Composable () -> Unit = @Composable {
    Row(modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(
            imageVector = Icons.Default.Email,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = CourierColors.info
        )
        Spacer(Modifier.width(8.dp))
        Text(text = "Когда нажмёте «Везу клиенту», КУПОЛ сам отправит клиенту SMS со ссылкой", color = CourierColors.textSecondary, fontSize = 13.sp)
    }
}

internal val lambda202547803: @Composable () -> Unit = @Composable {
    // Surface reads lambdaMinus1138394400 only when this body is composed, not when the property
    // is initialized, so the later declaration is already set. Padding sits outside the size, so
    // the circle is 10 + 24 + 10 = 44dp across.
    Surface(shape = CircleShape, color = CourierColors.warningContainer, content = lambdaMinus1138394400)
}

internal val lambda210546777: @Composable () -> Unit = @Composable {
    // Same 44dp circular badge, using error colours and the error-outline icon.
    Surface(shape = CircleShape, color = CourierColors.errorContainer, content = lambdaMinus1130395426)
}

internal val lambda1877084663: @Composable () -> Unit = @Composable {
    Text(text = "Как клиент оплатил?", color = CourierColors.textPrimary, fontWeight = FontWeight.Bold)
}

internal val lambda2045194681: @Composable () -> Unit = @Composable {
    Text(text = "Заметка / QR-код", fontSize = 12.sp)
}

internal val lambdaMinus2135839490: @Composable () -> Unit = @Composable {
    Text(
        text = "ДО ДВЕРИ КВАРТИРЫ",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        color = Color(0xFFBE123C),
        fontSize = 12.sp,
        fontWeight = FontWeight.ExtraBold
    )
}

internal val lambda894758385: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Передал наличные витрине", fontSize = 13.sp)
}

internal val lambdaMinus921029490: @Composable RowScope.() -> Unit = @Composable {
    // This "OK" label is bold, while the Cancel labels use the info colour instead.
    Text(text = "ОК", fontWeight = FontWeight.Bold)
}

internal val lambdaMinus1989971614: @Composable RowScope.() -> Unit = @Composable {
    // The same "Cancel" label also exists as two other separate lambdas; editing one leaves the
    // others unchanged.
    Text(text = "Отмена", color = CourierColors.info)
}

internal val lambdaMinus1130395426: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Default.ErrorOutline,
        contentDescription = null,
        modifier = Modifier.padding(10.dp).size(24.dp),
        tint = CourierColors.errorText
    )
}

internal val lambdaMinus1138394400: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Default.LocationOn,
        contentDescription = null,
        modifier = Modifier.padding(10.dp).size(24.dp),
        tint = CourierColors.warningText
    )
}

internal val lambdaMinus282397446: @Composable () -> Unit = @Composable {
    Text(
        text = "Проблема с GPS",
        color = CourierColors.textPrimary,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
}

internal val lambdaMinus2056740634: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Открыть в Яндекс Картах")
}

internal val lambdaMinus548728240: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Передать заявку", fontSize = 13.sp)
}

internal val lambdaMinus846092792: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Отмена", color = CourierColors.info)
}

internal val lambdaMinus853621053: @Composable () -> Unit = @Composable {
    Text(text = "Переписка недоступна")
}

internal val lambdaMinus854091766: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Отмена", color = CourierColors.info)
}

internal val lambdaMinus913030516: @Composable RowScope.() -> Unit = @Composable {
    // "Confirm" is bold, matching the bold "OK" label.
    Text(text = "Подтвердить", fontWeight = FontWeight.Bold)
}

internal val lambdaMinus1521731055: @Composable RowScope.() -> Unit = @Composable {
    // "Retry" uses SemiBold, a lighter weight than the bold confirm labels.
    Text(text = "Повторить", fontWeight = FontWeight.SemiBold)
}

internal val lambdaMinus767342695: @Composable () -> Unit = @Composable {
    Text(
        text = "После 10 неудачных проверок статус «Я на точке» будет поставлен принудительно. Сервис получит уведомление об этом действии.",
        color = CourierColors.textSecondary,
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
        lineHeight = 20.sp
    )
}

internal val lambdaMinus690681364: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Обновить состояние заявки")
}

internal val lambdaMinus478279458: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Установить Яндекс Навигатор", color = CourierColors.info)
}

internal val lambdaMinus433051256: @Composable () -> Unit = @Composable {
    // The example reason reads "for example, the client refused to pay".
    Text(text = "Например, клиент отказался от оплаты")
}

internal val lambdaMinus274398472: @Composable () -> Unit = @Composable {
    Text(
        text = "Оплату принять не удалось",
        color = CourierColors.textPrimary,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        lineHeight = 24.sp
    )
}

internal val lambdaMinus129193721: @Composable () -> Unit = @Composable {
    Text(text = "Причина")
}

internal val lambdaMinus15381844: @Composable RowScope.() -> Unit = @Composable {
    // "Failed" uses the same 13sp single-line style as "Payment accepted", so the two labels match
    // in size.
    Text(text = "Не удалось", fontSize = 13.sp, maxLines = 1)
}
