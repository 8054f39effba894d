/*
 * Shows a partner's task list as a lazy column: a summary banner with totals across all tasks,
 * followed by one clickable card per task. The screen reads its state from
 * PartnerTasksViewModel.uiState and asks the view model to load once when the screen enters
 * composition. Each card builds its text from PartnerTaskDto through the helpers at the bottom of
 * the file. taskInstruction picks a description or a template based on the condition type, and
 * taskDeadlineLabel turns the end time into a localized "до d MMM" label.
 */
package com.selnenix.vl.partner.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenix.vl.PartnerTaskDto
import com.selnenix.vl.R
import com.selnenix.vl.partner.PartnerColors
import com.selnenix.vl.partner.components.PartnerScreenHeader

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun PartnerTasksScreen(
    viewModel: PartnerTasksViewModel,
    onBack: () -> Unit,
    onTaskClick: (PartnerTaskDto) -> Unit
) {
    val uiState by viewModel.uiState.collectAsState()

    // Keyed on Unit, so load runs once each time the screen enters composition and not on every
    // recomposition caused by uiState changes.
    LaunchedEffect(Unit) { viewModel.load() }

    Scaffold(
        topBar = {
            PartnerScreenHeader(
                title = "Задания",
                onBack = onBack
            )
        },
        containerColor = PartnerColors.screenBackground
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                top = paddingValues.calculateTopPadding(),
                bottom = paddingValues.calculateBottomPadding() + 24.dp
            )
        ) {
            // The error line is independent of the other branches, so it can appear above the
            // loading text or above stale items still held in state.
            if (!uiState.errorMessage.isNullOrBlank()) {
                item {
                    Text(
                        text = uiState.errorMessage!!,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        color = PartnerColors.error,
                        fontSize = 13.sp
                    )
                }
            }

            if (uiState.isLoading) {
                item { StatusCard(text = "Загрузка заданий...") }
            }

            // The banner needs at least one task to be meaningful, so it appears only once loading
            // has finished and the list is non-empty.
            if (!uiState.isLoading && uiState.items.isNotEmpty()) {
                item { Spacer(modifier = Modifier.height(10.dp)) }
                item { TaskSummaryBanner(uiState.items) }
                item { Spacer(modifier = Modifier.height(10.dp)) }
            }

            // The empty-state text requires errorMessage to be exactly null, so a failed load
            // shows only the error instead of also claiming there are no tasks.
            if (!uiState.isLoading && uiState.items.isEmpty() && uiState.errorMessage == null) {
                item {
                    StatusCard(text = "Сейчас нет активных заданий")
                }
            }

            val items = uiState.items
            // Items are emitted whatever the loading flag says, so previously loaded cards stay
            // visible under the loading text during a reload. Task ids serve as lazy keys and must
            // be unique within the list, because Compose rejects duplicate keys.
            items(
                count = items.size,
                key = { index -> items[index].id }
            ) { index ->
                val task = items[index]
                PartnerTaskCard(
                    item = task,
                    onClick = { onTaskClick(task) }
                )
            }
        }
    }
}

/**
 * Aggregates every task into one line of totals. Budgets are clamped at zero before summing, but
 * participant counts are not. For a task's limit, a null budgetLimitTokens falls back to
 * budgetForecastTokens. For example, tasks with rewarded 30 and -5, and with limit null with
 * forecast 100 plus limit 50, show "бюджет 30/150".
 */
@Composable
private fun TaskSummaryBanner(items: List<PartnerTaskDto>) {
    val totalParticipants = items.sumOf { it.participantsTotal }
    val totalCompleted = items.sumOf { it.participantsCompleted }
    val budgetRewarded = items.sumOf { it.budgetRewardedTokens.coerceAtLeast(0) }
    val budgetLimit = items.sumOf { (it.budgetLimitTokens ?: it.budgetForecastTokens).coerceAtLeast(0) }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(
                Brush.horizontalGradient(
                    colors = listOf(PartnerColors.gradientStart, PartnerColors.gradientEnd)
                )
            )
            .padding(horizontal = 16.dp, vertical = 14.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                Text(
                    text = "Участников: $totalParticipants · завершили: $totalCompleted",
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = "Активных заданий: ${items.size} · бюджет $budgetRewarded/$budgetLimit кр.",
                    modifier = Modifier.padding(top = 2.dp),
                    color = Color(0xFFD8E8FF),
                    fontSize = 12.sp
                )
            }
            // The chip repeats the rewarded total without a plus sign, because it is a sum already
            // spent rather than a per-task reward.
            CrystalChip(amount = budgetRewarded, showSign = false)
        }
    }
}

@Composable
fun PartnerTaskCard(
    item: PartnerTaskDto,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier
            .fillMaxWidth()
            .clickable { onClick() },
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = PartnerColors.cardBackground),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = item.title,
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = 10.dp),
                    color = PartnerColors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                // The chip prints avgProgressPercent as received, while the bar below clamps it. A
                // value of 130 therefore reads "130%" next to a full bar.
                ProgressChip(percent = item.avgProgressPercent)
            }

            Spacer(Modifier.height(8.dp))
            Text(
                text = taskInstruction(item),
                color = PartnerColors.textSecondary,
                fontSize = 13.sp
            )

            Spacer(Modifier.height(12.dp))
            // The percent is divided by 100 and clamped to 0..1 for the indicator, so -10 draws an
            // empty bar and 150 draws a full one.
            LinearProgressIndicator(
                progress = { (item.avgProgressPercent / 100f).coerceIn(0f, 1f) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(8.dp)
                    .clip(RoundedCornerShape(4.dp)),
                color = PartnerColors.info,
                trackColor = MaterialTheme.colorScheme.surfaceVariant,
                strokeCap = StrokeCap.Round
            )

            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                CrystalChip(amount = item.rewardTokens, showSign = true)
                Spacer(modifier = Modifier.width(10.dp))
                Text(
                    text = "Участников ${item.participantsTotal} · выполнили ${item.participantsCompleted}",
                    modifier = Modifier.weight(1f),
                    color = PartnerColors.textSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // An empty label means there is no end time or it could not be parsed, and in that
                // case the deadline text is left out of the row entirely.
                val deadline = taskDeadlineLabel(item)
                if (deadline.isNotBlank()) {
                    Text(
                        text = deadline,
                        color = PartnerColors.textSecondary,
                        fontSize = 12.sp
                    )
                }
            }

            Spacer(modifier = Modifier.height(6.dp))
            // Unlike the banner, this line shows the raw budget numbers with no clamping. The
            // limit uses the same fallback from limit to forecast as the banner.
            Text(
                text = "Бюджет: ${item.budgetRewardedTokens} из ${item.budgetLimitTokens ?: item.budgetForecastTokens} кр. · осталось ${item.budgetRemainingTokens} кр.",
                color = PartnerColors.textSecondary,
                fontSize = 12.sp
            )
        }
    }
}

/**
 * Renders a token amount with a crystal icon. Negative amounts display as 0, and with showSign the
 * text becomes "+0".
 */
@Composable
fun CrystalChip(amount: Int, showSign: Boolean) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFFFFFBEB))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = (if (showSign) "+" else "") + amount.coerceAtLeast(0),
            color = Color(0xFF92400E),
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
        Icon(
            painter = painterResource(id = R.drawable.ic_crystal),
            contentDescription = "кристаллы",
            modifier = Modifier.size(16.dp),
            tint = Color(0xFF92400E)
        )
    }
}

@Composable
private fun ProgressChip(percent: Int) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.primaryContainer)
            .padding(horizontal = 10.dp, vertical = 5.dp)
    ) {
        Text(
            text = "$percent%",
            color = PartnerColors.info,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * A non-blank description always wins and is returned from inside the let block. Only when it is
 * null or blank does the condition type select a template filled with targetValue. Any
 * unrecognised or null condition type uses the generic delivery template.
 */
fun taskInstruction(item: PartnerTaskDto): String {
    item.description
        ?.takeIf { it.isNotBlank() }
        ?.let { return it }

    return when (item.conditionType) {
        "shift_total_hours" -> "Быть на линии ${item.targetValue} ч. за период"
        "pickup_point_orders" -> "Выполнить ${item.targetValue} доставок из выбранных точек"
        "courier_reward_tokens" -> "Заработать ${item.targetValue} кристаллов на доставках"
        else -> "Выполнить ${item.targetValue} доставок за период"
    }
}

/**
 * Maps the same condition types to a unit suffix. Anything other than the token and hours types
 * counts as deliveries, matching the fallback in taskInstruction.
 */
fun taskUnit(item: PartnerTaskDto): String {
    return when (item.conditionType) {
        "courier_reward_tokens" -> "кр."
        "shift_total_hours" -> "ч."
        else -> "доставок"
    }
}

/**
 * Returns an empty string instead of throwing. A blank endsAt returns early, and any failure
 * inside runCatching also yields "". Such failures include a string without an offset that
 * OffsetDateTime.parse rejects, or an unknown zone id.
 */
private fun taskDeadlineLabel(item: PartnerTaskDto): String {
    val raw = item.endsAt?.trim().orEmpty()
    if (raw.isBlank()) return ""
    return runCatching {
        // A null or blank timezone falls back to Europe/Moscow. The instant is shifted into that
        // zone before formatting, so the label shows the calendar day there. For example, 22:00 at
        // offset +00:00 becomes the next day in a +03:00 zone.
        val zone = ZoneId.of(item.timezone?.takeIf { it.isNotBlank() } ?: "Europe/Moscow")
        val time = OffsetDateTime.parse(raw).atZoneSameInstant(zone)
        "до " + time.format(DateTimeFormatter.ofPattern("d MMM", Locale.forLanguageTag("ru")))
    }.getOrDefault("")
}

/**
 * Despite its name, this is a padded full-width Text with no card container. It is used for the
 * loading and empty states.
 */
@Composable
private fun StatusCard(text: String) {
    Text(text, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), color = PartnerColors.textSecondary, fontSize = 14.sp)
}
