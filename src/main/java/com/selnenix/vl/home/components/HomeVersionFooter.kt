/*
 * The app version at the foot of the home list, with the update action when one is offered:
 * its label, the download progress, and a tap that is ignored while the action is disabled.
 */
package com.selnenix.vl.home.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.home.HomeC
import com.selnenix.vl.home.HomeUpdateUiState

@Composable
internal fun HomeVersionFooter(versionText: String, updateState: HomeUpdateUiState, onUpdateClick: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        if (versionText.isNotBlank()) Text(versionText, color = HomeC.textHint, fontSize = 12.sp)
        updateState.actionLabel?.let { label ->
            val progress = updateState.progressPercent?.let { " · $it%" }.orEmpty()
            TextButton(onClick = onUpdateClick, enabled = updateState.actionEnabled) { Text(label + progress, fontSize = 14.sp) }
        }
    }
}
