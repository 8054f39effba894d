/*
 * Provides two small helpers: a composable row that shows a numbered step, and a function that
 * formats a readiness time. The row draws a round badge holding the number, next to a bold title
 * and a subtitle in the secondary text colour. The time function converts an ISO instant to the
 * given zone and shows day, month and clock time.
 */
package com.selnenix.vl.courier.create

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selnenix.vl.courier.components.CourierColors
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
private fun SmartOrderStep(number: Int, title: String, subtitle: String) {
    // Top alignment keeps the badge level with the title when the subtitle wraps to several lines.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        Box(Modifier.size(24.dp).background(MaterialTheme.colorScheme.primaryContainer, CircleShape), contentAlignment = Alignment.Center) {
            Text(number.toString(), color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.labelMedium)
        }
        Column {
            Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
            Text(subtitle, color = CourierColors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}

// Falls back to the Moscow zone for an unknown timezone and to a prompt text for an unparsable time.
fun wizardTimeLabel(iso: String, timezone: String?): String =
    runCatching {
        // A null or unknown zone id makes ZoneId.of throw, so this inner fallback keeps the outer
        // default for parse failures only.
        val zone = runCatching { ZoneId.of(timezone.orEmpty()) }.getOrElse { ZoneId.of("Europe/Moscow") }
        // Instant.parse needs an instant in UTC form; 09:30 UTC shown for Moscow (UTC+3) renders
        // as "dd.MM · 12:30".
        Instant.parse(iso).atZone(zone).format(DateTimeFormatter.ofPattern("dd.MM · HH:mm"))
    }.getOrDefault("Укажите время готовности")
