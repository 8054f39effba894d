/*
 * Displays one task from PartnerTaskDetailViewModel: its card, four achievement figures and a
 * block per participant. The view model loads once when the screen enters composition. Until
 * state.item is set, only the error and loading rows appear. Everything specific to the task joins
 * the list only after it arrives.
 */
package com.selnenix.vl.partner.tasks

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.partner.PartnerColors
import com.selnenix.vl.partner.components.PartnerMetricData
import com.selnenix.vl.partner.components.PartnerMetricRow
import com.selnenix.vl.partner.components.PartnerRowsCard
import com.selnenix.vl.partner.components.PartnerScreenHeader

/** One task: its card, achievements and every participant's progress. */
@Composable
fun PartnerTaskDetailScreen(viewModel: PartnerTaskDetailViewModel, onBack: () -> Unit) {
    val state by viewModel.uiState.collectAsState()
    LaunchedEffect(Unit) { viewModel.load() }
    // Null until loaded; meanwhile the header falls back to the generic title and shows no
    // subtitle.
    val task = state.item
    Scaffold(
        topBar = { PartnerScreenHeader(task?.title ?: "Задание", subtitle = task?.serviceCityName, onBack = onBack) },
        containerColor = PartnerColors.screenBackground,
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(top = padding.calculateTopPadding(), bottom = padding.calculateBottomPadding() + 24.dp)) {
            state.errorMessage?.let { msg -> item { Text(msg, Modifier.padding(16.dp), color = PartnerColors.error, fontSize = 13.sp) } }
            // The loading row does not depend on the task, so a reload can show it above a task
            // that is already loaded.
            if (state.isLoading) item(content = taskDetailLoadingItem)
            if (task != null) {
                // The empty onClick leaves the card without a tap action on this screen.
                item { PartnerTaskCard(task, onClick = {}, modifier = Modifier.padding(horizontal = 16.dp)) }
                item(content = taskDetailLargeSpacerItem)
                item(content = spacerBeforeAchievementsItem)
                item(content = achievementsHeaderItem)
                item(content = spacerAfterAchievementsHeaderItem)
                // Four metric tiles. The best progress gets a percent sign, so 80 becomes "80%".
                item {
                    PartnerMetricRow(
                        listOf(
                            PartnerMetricData("Выполнили", task.achievements.completed.toString()),
                            PartnerMetricData("Награждены", task.achievements.rewarded.toString()),
                            PartnerMetricData("В работе", task.achievements.active.toString()),
                            PartnerMetricData("Лучший", "${task.achievements.bestProgressPercent}%"),
                        ),
                        Modifier.padding(horizontal = 16.dp),
                    )
                }
                item(content = spacerAfterAchievementsItem)
                item(content = spacerBeforeParticipantsItem)
                item(content = participantsHeaderItem)
                // With no participants, the placeholder row stands in for the list.
                if (task.participants.isEmpty()) item(content = noParticipantsItem)
                // Participant rows are keyed by id, which must be unique.
                items(task.participants, key = { it.id }) { p ->
                    Column(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                        Row(Modifier.fillMaxWidth()) {
                            // A missing name falls back to the courier's user id, for example
                            // "Курьер #42".
                            Text(p.courierName ?: "Курьер #${p.courierUserId}", Modifier.weight(1f), color = PartnerColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            Text("${p.progressPercent}%", color = PartnerColors.info, fontSize = 14.sp)
                        }
                        // Progress is read against the task's target, so 7 and 10 give "7 из 10".
                        // The reward row appears only for positive rewardedTokens and the error
                        // row only when rewardError is set; otherwise listOfNotNull drops both.
                        PartnerRowsCard(listOfNotNull(
                            "Прогресс" to "${p.progressValue} из ${task.targetValue}",
                            "Осталось" to p.remainingValue.toString(),
                            ("Награда" to p.rewardedTokens.toString()).takeIf { p.rewardedTokens > 0 },
                            p.rewardError?.let { "Ошибка награды" to it },
                        ))
                    }
                }
            }
        }
    }
}
