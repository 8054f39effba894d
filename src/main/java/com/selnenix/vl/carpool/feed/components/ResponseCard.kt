/*
 * Renders one carpool response as a card showing the route, the date, a participant name, a status
 * chip, an optional message and up to two action buttons. The status string is normalized once,
 * and that value drives both the chip and which buttons appear. The caller supplies the date text,
 * the isPassenger flag and the current user id. Button taps hand the whole response back through
 * onPrimary or onSecondary. The card keeps no state of its own, so every value is recomputed from
 * its parameters on each recomposition.
 */
package com.selnenix.vl.carpool.feed.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenix.vl.carpool.CarpoolResponseDto

import java.util.Locale

@Composable
fun ResponseCard(
    item: CarpoolResponseDto,
    isPassenger: Boolean,
    currentUserId: Long,
    dateLabel: String,
    onPrimary: (CarpoolResponseDto) -> Unit,
    onSecondary: (CarpoolResponseDto) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Trimming and lowercasing with Locale.ROOT lets " Pending " and "PENDING" both match the
    // "pending" branches below, without locale-specific case rules changing the letters.
    val status = item.status.trim().lowercase(Locale.ROOT)
    // This is true when any review on the response was written by currentUserId. An empty reviews
    // list gives false, so a completed response still offers the rating button.
    val isReviewed = item.reviews.any { it.authorId == currentUserId }

    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFF8FAFF)),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {

            // ── Маршрут одной строкой ────────────────────────────────────────
            Text(
                text = "${item.ride.fromCity} → ${item.ride.toCity}",
                color = CarpoolColors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(3.dp))
            // ── Строка 1: дата ───────────────────────────────────────────────
            Text(dateLabel, color = Color(0xFF4B5563), fontSize = 13.sp)
            Spacer(Modifier.height(4.dp))
            // ── Строка 2: участник (имя, не логин!) ──────────────────────────
            val participant = if (isPassenger) {
                "Пассажир: " + (item.passenger.name ?: "-")
            } else {
                "Водитель: " + (item.ride.driverName ?: "-")
            }
            // The label uses the passenger's name when isPassenger is true and the ride's driver
            // name otherwise, with "-" in place of a null name.
            Text(participant, color = CarpoolColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)

            Spacer(Modifier.height(6.dp))
            // ── Строка 3: статус ─────────────────────────────────────────────
            StatusChip(status = status)
            // ── Строка 4: текст сообщения (если есть) ────────────────────────
            val finalReason = item.message
                ?.trim()
                ?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
                .orEmpty()

            // The message was trimmed, and blank text or a literal "null" in any case collapsed to
            // empty. For example, " NULL " hides both this row and its spacer.
            if (finalReason.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(finalReason, color = Color(0xFF4B5563), fontSize = 13.sp)
            }

            // ── Строка 5: кнопки действий ────────────────────────────────────
            var actionLabel = ""
            var showPrimary = false
            var showSecondary = false

            // The branches are tested top-down and the first match wins. With isPassenger and
            // "pending", the card shows "Принять" plus the secondary "Отклонить". A non-passenger
            // on "pending" gets only "Отменить". A "completed" status shows "Оценить" for either
            // role until the current user has reviewed. Any other status leaves both flags false,
            // so no buttons render.
            when {
                isPassenger && status == "pending"  -> {
                    actionLabel = "Принять"
                    showPrimary = true
                    showSecondary = true
                }
                isPassenger && status == "accepted"  -> { actionLabel = "Завершить"; showPrimary = true }
                !isPassenger && status == "pending"  -> { actionLabel = "Отменить"; showPrimary = true }
                status == "completed" && !isReviewed ->{ actionLabel = "Оценить"; showPrimary = true }
            }

            // The secondary button sits inside this row, so it can only appear when the primary
            // button does.
            if (showPrimary) {
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Each button takes weight 1f, so two buttons split the row evenly and a lone
                    // primary fills its width.
                    Button(
                        onClick = { onPrimary(item) },
                        modifier = Modifier
                            .weight(1f)
                            .height(40.dp),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = CarpoolColors.primary,
                        ),
                    ) {
                        Text(
                            actionLabel,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    if (showSecondary) {
                        Spacer(Modifier.width(10.dp))
                        OutlinedButton(
                            onClick = { onSecondary(item) },
                            modifier = Modifier
                                .weight(1f)
                                .height(40.dp),
                            shape = RoundedCornerShape(10.dp),
                        ) {
                            Text("Отклонить")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Maps the known status words to Russian labels after trimming and lowercasing, and shows any
 * unknown value exactly as passed. The background and text colors come from CarpoolColors using
 * the raw status argument, not the normalized one.
 */
@Composable
fun StatusChip(status: String, modifier: Modifier = Modifier) {
    val normalized = status.trim().lowercase(Locale.ROOT)
    val label = when (normalized) {
        "active" -> "Активен"
        "closed" -> "Закрыт"
        "pending" -> "Ожидает"
        "accepted" -> "Принят"
        "rejected" -> "Отклонён"
        "completed" -> "Завершён"
        "cancelled" -> "Отменён"
        else -> status
    }

    Text(
        text = label,
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .background(CarpoolColors.statusBgColor(status))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = CarpoolColors.statusColor(status),
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
