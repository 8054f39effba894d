/*
 * Private Compose pieces for the wizard's dialogs and read-only fields. Each dialog is driven by a
 * MutableState<Boolean> that the caller owns and passes in, and every dismiss, close, cancel and
 * confirm path here sets that flag to false, so the flag alone decides whether a dialog stays
 * visible.
 */
package com.selnenix.vl.courier.create

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selnenix.vl.courier.components.CourierColors

// Dialog parts used by ExternalOrderWizardContent: the conditions dialog and the confirmation dialog.

private fun dismissConditionsDialog(state: MutableState<Boolean>) {
    state.value = false
}

@Composable
private fun ConditionsDialogText(conditions: ExternalOrderConditions) {
    // The vertical scroll lets long conditions text stay readable inside a dialog of limited
    // height.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(conditions.text)
    }
}

@Composable
private fun ConditionsDialogCloseButton(state: MutableState<Boolean>) {
    TextButton(onClick = { state.value = false }) {
        Text("Закрыть")
    }
}

private fun dismissConfirmDialog(state: MutableState<Boolean>) {
    state.value = false
}

@Composable
private fun ConfirmDialogConfirmButton(function: () -> Unit, state: MutableState<Boolean>) {
    // The flag is cleared before the action runs, so the dialog is already closed if the action
    // throws.
    TextButton(onClick = {
        state.value = false
        function()
    }) { Text("Удалить") }
}

@Composable
private fun ConfirmDialogCancelButton(state: MutableState<Boolean>) {
    TextButton(onClick = { state.value = false }) {
        Text("Отмена")
    }
}

@Composable
private fun WizardLabel(label: String, value: String) {
    Text(
        label,
        style = MaterialTheme.typography.labelMedium,
        color = CourierColors.textSecondary
    )
    // Both Texts are emitted into the caller's layout, so label and value stack with this 4dp gap
    // only when the caller is a Column.
    Spacer(modifier = Modifier.height(4.dp))
    Text(
        value,
        style = MaterialTheme.typography.bodyLarge,
        fontWeight = FontWeight.SemiBold
    )
}
