/*
 * Shows a scrollable list of update news cards from the state exposed by PartnerUpdatesViewModel.
 * The screen triggers loading once, collects the view model's uiState and turns it into a header
 * subtitle, an optional error line, a loading or empty block, and one card per item. Each card
 * picks its colours and badge label from the item's kind string through small lookup functions
 * that share the same three keys and fall back to one default style. The date under a card is
 * formatted by fmtDate, which never throws.
 */
package com.selnenix.vl.partner.updates

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenix.vl.PartnerUpdateNewsDto
import com.selnenix.vl.partner.PartnerColors
import com.selnenix.vl.partner.components.PartnerEmptyBlock
import com.selnenix.vl.partner.components.PartnerLoadingBlock
import com.selnenix.vl.partner.components.PartnerScreenHeader

import androidx.compose.runtime.collectAsState

import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

@Composable
fun PartnerUpdatesScreen(
    viewModel: PartnerUpdatesViewModel,
    onBack: () -> Unit
) {
    // Collecting the StateFlow as Compose state means any new state from the view model recomposes
    // the whole screen.
    val state by viewModel.uiState.collectAsState()
    // Keying on Unit runs load() once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.load() }

    Scaffold(
        topBar = {
            PartnerScreenHeader(
                "Что нового",
                if (state.isLoading || state.items.isEmpty()) null
                else "Обновлений: ${state.items.size}",
                onBack
            )
        },
        containerColor = PartnerColors.screenBackground
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                top = padding.calculateTopPadding(),
                bottom = padding.calculateBottomPadding() + 24.dp
            )
        ) {
            // The error line is drawn above the other rows and can appear together with loaded
            // items.
            if (!state.errorMessage.isNullOrBlank()) {
                item {
                    Text(
                        text = state.errorMessage!!,
                        color = PartnerColors.error,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                    )
                }
            }

            if (state.isLoading) {
                item { PartnerLoadingBlock("Загружаем обновления…") }
            }

            // The empty block needs all three: loading finished, no items, and a null error
            // message.
            if (!state.isLoading && state.items.isEmpty() && state.errorMessage == null) {
                item { PartnerEmptyBlock("Пока обновлений нет.") }
            }

            // Cards follow the status rows in the same lazy list, so they scroll together under
            // the scaffold's padding.
            items(state.items) { dto ->
                UpdateCard(dto, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
            }
        }
    }
}

/**
 * Builds one card whose background and border colours come from the item's kind.
 */
@Composable
private fun UpdateCard(dto: PartnerUpdateNewsDto, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(cardBgColor(dto.kind))
            .border(1.dp, cardBorderColor(dto.kind), RoundedCornerShape(16.dp))
            .padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            KindBadge(dto.kind)
            if (dto.isPinned) {
                // The 8dp gap is only added when the pinned badge follows, so unpinned cards have
                // no trailing space.
                Spacer(Modifier.padding(start = 8.dp))
                PinnedBadge()
            }
        }
        Spacer(Modifier.height(10.dp))
        Text(
            text = dto.title,
            color = PartnerColors.textPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
        // A null or blank summary falls back to the body; if the body is also blank, the text and
        // its spacer are skipped.
        val summary = dto.summary?.takeIf { it.isNotBlank() } ?: dto.body
        if (summary.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(summary, color = Color(0xFF475569), fontSize = 13.sp)
        }
        // Each entry of items becomes its own bulleted line with a 6dp gap above it.
        dto.items.forEach { item ->
            Spacer(Modifier.height(6.dp))
            Text("• $item", color = Color(0xFF334155), fontSize = 13.sp)
        }
        // Joins the version and the date with a separator; with only one present there is no
        // separator, and with neither the meta row is skipped.
        val meta = buildList {
            dto.androidVersion?.takeIf { it.isNotBlank() }?.let { add("Версия $it") }
            // The published time is preferred, and the updated time is used only when it is null.
            fmtDate(dto.publishedAt ?: dto.updatedAt)?.let { add(it) }
        }.joinToString(" · ")
        if (meta.isNotBlank()) {
            Spacer(Modifier.height(12.dp))
            Text(meta, color = PartnerColors.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Pill-shaped label whose text and colours come from the same kind lookups as the card.
 */
@Composable
private fun KindBadge(kind: String) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(badgeBgColor(kind))
            .padding(horizontal = 9.dp, vertical = 4.dp)
    ) {
        Text(kindLabel(kind), color = badgeTextColor(kind), fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun PinnedBadge() {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(Color(0xFFFFF7ED))
            .padding(horizontal = 9.dp, vertical = 4.dp)
    ) {
        Text("Закреплено", color = Color(0xFFC2410C), fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Any kind other than the three listed keys, including an empty one, gets the default label, as in
 * the four colour lookups below.
 */
private fun kindLabel(kind: String): String = when (kind) {
    "fix" -> "Исправление"
    "design" -> "Дизайн"
    "important" -> "Важно"
    else -> "Функция"
}

private fun cardBgColor(kind: String): Color = when (kind) {
    "fix" -> Color(0xFFF7FEF9)
    "design" -> Color(0xFFFBFAFF)
    "important" -> Color(0xFFFFFAFA)
    else -> Color.White
}

private fun cardBorderColor(kind: String): Color = when (kind) {
    "fix" -> Color(0xFFBBF7D0)
    "design" -> Color(0xFFC4B5FD)
    "important" -> Color(0xFFFECACA)
    else -> Color(0xFFD6E1EE)
}

private fun badgeBgColor(kind: String): Color = when (kind) {
    "fix" -> Color(0xFFDCFCE7)
    "design" -> Color(0xFFF3E8FF)
    "important" -> Color(0xFFFEE2E2)
    else -> Color(0xFFEFF6FF)
}

private fun badgeTextColor(kind: String): Color = when (kind) {
    "fix" -> Color(0xFF15803D)
    "design" -> Color(0xFF6D28D9)
    "important" -> Color(0xFFB91C1C)
    else -> Color(0xFF1D4ED8)
}

// Formats an ISO offset date-time as dd.MM.yyyy; falls back to the first 10 characters if parsing fails.
private fun fmtDate(value: String?): String? {
    // Null is treated like an empty string, so null and blank input both give null.
    val v = value ?: ""
    if (v.isBlank()) return null
    // Input that OffsetDateTime cannot parse is not an error; for example "bad-value-xyz" yields
    // its first ten characters, "bad-value-".
    return runCatching {
        OffsetDateTime.parse(v).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
    }.getOrDefault(v.take(10))
}
