package com.selnenix.vl.courier.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selnenix.vl.CourierFormatters
import com.selnenix.vl.courier.CourierTaskDetailUiState
import com.selnenix.vl.courier.CourierTaskDetailViewModel
import com.selnenix.vl.ui.KupolTopBar

/** One courier task: progress, reward tiers and the events that counted towards it. */
@Composable
fun CourierTaskDetailScreen(viewModel: CourierTaskDetailViewModel, onBack: () -> Unit) {
    val state by viewModel.uiState.collectAsState()
    val retry = remember(viewModel) { CourierTaskDetailRetryFunction(viewModel) }
    CourierCabinetTheme {
        Scaffold(topBar = { KupolTopBar("Задача", onBack = onBack) }) { padding ->
            Box(Modifier.fillMaxSize().padding(padding)) {
                when (val s = state) {
                    is CourierTaskDetailUiState.Content -> Column(
                        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        val task = s.task
                        CourierSectionCard {
                            Text(task.title, fontWeight = FontWeight.Bold, color = CourierColors.textPrimary)
                            task.description?.takeIf { it.isNotBlank() }?.let { Text(it, color = CourierColors.textSecondary) }
                            LinearProgressIndicator(
                                progress = { task.progressPercent.coerceIn(0, 100) / 100f },
                                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                            )
                            Text("${task.conditionLabel}: ${task.progressLabel}", color = CourierColors.textPrimary)
                            Text("Период: ${CourierFormatters.dateTime(task.startsAt, task.timezone)} — ${CourierFormatters.dateTime(task.endsAt, task.timezone)}", color = CourierColors.textSecondary)
                            if (task.status == "completed" || task.status == "rewarded") {
                                Box(Modifier.background(CourierColors.gradientStart, RoundedCornerShape(10.dp))) { goalCompletedRow() }
                            }
                        }
                        CourierSectionCard {
                            Text("Награда: ${task.rewardTokens} ◆ · получено ${task.rewardedTokens} ◆", fontWeight = FontWeight.SemiBold)
                            task.rewardTiers.forEach { tier ->
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    if (tier.reached) successCheckIcon() else eventNoteIcon()
                                    Spacer(Modifier.width(6.dp))
                                    Text("${tier.thresholdValue} → ${tier.rewardTokens} ◆", color = CourierColors.textSecondary)
                                }
                            }
                        }
                        task.progressEntries.forEach { entry ->
                            Text("${CourierFormatters.dateTime(entry.occurredAt, task.timezone)} · ${entry.label}", color = CourierColors.textSecondary)
                        }
                    }
                    is CourierTaskDetailUiState.Error -> Column(
                        Modifier.align(Alignment.Center).padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(s.message, color = CourierColors.textSecondary)
                        Button(onClick = retry, content = taskDetailRepeatButtonContent)
                    }
                    else -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                }
            }
        }
    }
}
