package com.selnenix.vl.courier.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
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
import com.selnenix.vl.CourierTaskDto
import com.selnenix.vl.courier.CourierTasksUiState
import com.selnenix.vl.courier.CourierTasksViewModel
import com.selnenix.vl.ui.KupolTopBar

/** Courier tasks (goals with rewards); a tap opens the task. */
@Composable
fun CourierTasksScreen(viewModel: CourierTasksViewModel, onBack: () -> Unit, onOpenTask: (Int) -> Unit) {
    val state by viewModel.uiState.collectAsState()
    CourierCabinetTheme {
        Scaffold(topBar = { KupolTopBar("Задачи", onBack = onBack) }) { padding ->
            Box(Modifier.fillMaxSize().padding(padding)) {
                when (val s = state) {
                    CourierTasksUiState.Loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                    is CourierTasksUiState.Error -> Column(
                        Modifier.align(Alignment.Center).padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(s.message, color = CourierColors.textSecondary)
                        Button(onClick = viewModel::retry, enabled = !s.isRetrying, content = taskDetailRepeatButtonContent)
                    }
                    is CourierTasksUiState.Content -> {
                        val itemContent = remember(s.items, onOpenTask) { TaskListItemContent(s.items, onOpenTask) }
                        if (s.items.isEmpty()) {
                            Text("Активных задач нет", Modifier.align(Alignment.Center), color = CourierColors.textSecondary)
                        }
                        LazyColumn(contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            items(s.items.size, key = { s.items[it].id }) { index -> itemContent(this, index) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun TaskCard(task: CourierTaskDto, onOpen: () -> Unit, modifier: Modifier = Modifier) {
    CourierSectionCard(modifier.clickable(onClick = onOpen)) {
        Text(task.title, fontWeight = FontWeight.Bold, color = CourierColors.textPrimary)
        Text(task.conditionLabel, color = CourierColors.textSecondary)
        LinearProgressIndicator(
            progress = { task.progressPercent.coerceIn(0, 100) / 100f },
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        )
        Text("${task.progressLabel} · награда ${task.rewardTokens} ◆", color = CourierColors.textSecondary)
    }
}
