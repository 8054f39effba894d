/*
 * Shared helpers and small composables for the dispatch screens. They format an ISO timestamp as a
 * relative Russian day label plus 24-hour time in a city's time zone, map courier-type and
 * work-mode codes to Russian labels, open the phone dialer, and draw pill chips, section titles,
 * empty-state text and a courier candidate row. The candidate row is built from the other pieces:
 * dispatchDateTime gives the response time, DispatchChip draws the flags and dialPhone backs the
 * call button. Assignment itself is left to the caller through onAssign. None of these functions
 * holds state; the only remembered value is the dial lambda, keyed on context and phone.
 */
package com.selnenix.vl.courier.dispatch.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.selnenix.vl.courier.components.CourierColors
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.CourierDispatchCourierDto
import com.selnenix.vl.CourierUi
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Composable lambda that draws the call icon in the info colour; its content description is what
 * accessibility services read aloud.
 */
internal val callIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Call,
        contentDescription = "Позвонить",
        tint = CourierColors.info
    )
}

/**
 * Zone used when the caller passes a null, blank or unrecognised zone id, so a timestamp always
 * gets a label.
 */
private const val FALLBACK_TIMEZONE = "Europe/Moscow"
/**
 * Russian locale used for month abbreviations and for lowercasing transport labels.
 */
private val RU = Locale("ru", "RU")

/**
 * Returns null for null, blank or unparseable input, so callers can drop the label with ?.let or
 * listOfNotNull. For example, a time of 09:30Z with zone Europe/Moscow (UTC+3) becomes "сегодня,
 * 12:30" when that local date is the current one in Moscow.
 */
internal fun dispatchDateTime(raw: String?, timezone: String?): String? {
    val text = raw?.trim().orEmpty()
    if (text.isEmpty()) return null
    // Instant.parse accepts only the UTC form ending in Z. The OffsetDateTime fallback adds
    // explicit offsets such as +03:00, and any other shape returns null from the whole function.
    val instant = runCatching { Instant.parse(text) }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(text).toInstant() }.getOrNull()
        ?: return null

    // A blank zone string is treated like a missing one rather than being passed to ZoneId.of.
    val zone = timezone?.takeIf { it.isNotBlank() } ?: FALLBACK_TIMEZONE
    // ZoneId.of throws on an unknown id, and runCatching swaps in the fallback zone instead of
    // failing the label.
    val safeZone = runCatching { ZoneId.of(zone) }.getOrElse { ZoneId.of(FALLBACK_TIMEZONE) }
    val local = instant.atZone(safeZone)
    // Today is computed in the same zone as the timestamp, so the comparison follows the city's
    // calendar and not the device's.
    val today = LocalDate.now(safeZone)
    // Dates other than yesterday, today and tomorrow show the day and the abbreviated Russian
    // month, with no year.
    val dayLabel = when (local.toLocalDate()) {
        today -> "сегодня"
        today.plusDays(1) -> "завтра"
        today.minusDays(1) -> "вчера"
        else -> local.format(DateTimeFormatter.ofPattern("d MMM", RU))
    }
    // The HH pattern gives a 24-hour clock, so 09:05 keeps its leading zero.
    val timeLabel = local.format(DateTimeFormatter.ofPattern("HH:mm", RU))
    return "$dayLabel, $timeLabel"
}

/**
 * A null or blank type means any transport is accepted. Any other value goes through
 * CourierUi.typeLabel.
 */
internal fun dispatchTransportLabel(context: Context, courierType: String?): String {
    return if (courierType.isNullOrBlank()) "любой транспорт" else CourierUi.typeLabel(context, courierType)
}

/**
 * Matching ignores surrounding spaces and case. Any unrecognised value, including an empty string,
 * falls to the offers label.
 */
internal fun dispatchWorkModeLabel(workMode: String): String =
    when (workMode.trim().lowercase(Locale.ROOT)) {
        "dispatch_only" -> "только диспетчер"
        "hybrid" -> "смешанный"
        else -> "через предложения"
    }

/**
 * Only digits and plus signs are kept, so "+7 (900) 123-45-67" becomes "+79001234567". A result
 * shorter than six characters is ignored. ACTION_DIAL only opens the dialer with the number filled
 * in, and runCatching swallows failures such as no app able to handle the intent.
 */
internal fun dialPhone(context: Context, phone: String) {
    val clean = phone.filter { it.isDigit() || it == '+' }
    if (clean.length < 6) return
    runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$clean"))) }
}

@Composable
internal fun DispatchChip(
    text: String,
    containerColor: Color,
    contentColor: Color,
    modifier: Modifier = Modifier,
) {
    // A 999dp corner radius is larger than any chip's height, so both ends are fully round.
    // Elevation and border are zeroed, which keeps chips flat inside cards.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(999.dp),
        color = containerColor,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = null,
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 3.dp),
            color = contentColor,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

/**
 * Компактная строка кандидата-курьера.
 * Показывает статус на линии/активные заявки, тип ТС, время отклика,
 * чип «готов взять» и чипы несовпадений; кнопка-трубка звонит курьеру.
 */
@Composable
internal fun DispatchCourierRow(
    courier: CourierDispatchCourierDto,
    timezone: String?,
    isLoading: Boolean,
    enabled: Boolean,
    onAssign: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read once and used for transport labels and for the dial intent.
    val context = LocalContext.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Статус на линии — цветная точка.
        Box(
            modifier = Modifier
                .size(10.dp)
                .clip(CircleShape)
                .background(if (courier.isOnline) CourierColors.onlineGreen else CourierColors.cardBorder),
        )
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text column all leftover width, so the call and assign buttons keep
        // their natural size at the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = courier.name,
                color = CourierColors.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            // Parts are joined with " · ". They are the online status, then the active job count
            // or "свободен" when it is zero, then the lowercased transport label, and then the
            // response time only when createdAt parses. Example: "на линии · активных: 2".
            val details = buildList {
                add(if (courier.isOnline) "на линии" else "не на линии")
                add(if (courier.activeJobsCount > 0) "активных: ${courier.activeJobsCount}" else "свободен")
                courier.courierType?.let { add(CourierUi.typeLabel(context, it).lowercase(RU)) }
                courier.createdAt?.let { raw ->
                    dispatchDateTime(raw, timezone)?.let { add("отклик $it") }
                }
            }
            Text(
                text = details.joinToString(" · "),
                color = CourierColors.textSecondary,
                fontSize = 12.sp,
                maxLines = 2,
            )
            // Each label is paired with a flag. True draws success colours (the courier
            // volunteered), false draws warning colours (zone or transport mismatch).
            val chips = buildList {
                if (courier.isVolunteer) add("готов взять" to true)
                if (!courier.zoneMatch) add("вне зоны" to false)
                if (!courier.typeOk) add("не тот транспорт" to false)
            }
            // The chip row is skipped entirely when there are no flags, so it adds no top padding.
            if (chips.isNotEmpty()) {
                Row(
                    modifier = Modifier.padding(top = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    chips.forEach { (label, ok) ->
                        DispatchChip(
                            label,
                            if (ok) CourierColors.successContainer else CourierColors.warningContainer,
                            if (ok) CourierColors.successText else CourierColors.warningText,
                        )
                    }
                }
            }
        }
        // The call button appears only when a phone is present. remember keyed on context and
        // phone keeps the same click lambda across recompositions until either of them changes.
        courier.phone?.let { phone ->
            val onCall = remember(context, phone) { { dialPhone(context, phone) } }
            IconButton(onClick = onCall) {
                Text(
                    text = "📞",
                    color = CourierColors.info,
                    fontSize = 18.sp,
                )
            }
        }
        // The button is disabled while isLoading, so a second assign tap cannot be sent during a
        // pending one, and a spinner replaces the label.
        Button(
            onClick = onAssign,
            enabled = enabled && !isLoading,
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = CourierColors.info,
                contentColor = Color.White,
            ),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
        ) {
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            } else {
                Text("Назначить", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * The 6dp bottom padding is appended after the caller's modifier, so it applies inside any padding
 * the caller set.
 */
@Composable
internal fun DispatchSectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier.padding(bottom = 6.dp),
        color = CourierColors.textSecondary,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Centred text with wide padding, used when a list has no items.
 */
@Composable
internal fun DispatchEmpty(text: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text, color = CourierColors.textSecondary, fontSize = 14.sp)
        Spacer(Modifier.height(4.dp))
    }
}
