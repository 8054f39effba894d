/*
 * Shows a Material 3 alert dialog driven entirely by a FoodMessageDialogState, with a title, a
 * message, a positive button that is always shown and an optional negative button. Each button
 * calls onDismiss first and then the matching optional callback from the state. The cancelable
 * flag decides whether back press, outside taps and dismiss requests can close the dialog.
 */
package com.selnenix.vl.food_customer.shared

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

/**
 * The dialog never hides itself, so the caller must remove it from composition inside onDismiss.
 */
@Composable
fun FoodMessageDialog(
    state: FoodMessageDialogState,
    onDismiss: () -> Unit
) {
    // When cancelable is false this request is ignored, and back press and outside taps are also
    // disabled, so only the buttons close the dialog.
    AlertDialog(
        onDismissRequest = { if (state.cancelable) onDismiss() },
        confirmButton = {
            Button(
                onClick = { onDismiss(); state.onPositive?.invoke() },
                modifier = Modifier.height(44.dp),
                shape = MaterialTheme.shapes.medium,
                contentPadding = PaddingValues(horizontal = 18.dp)
            ) {
                // The positive label is shown unchecked, even if blank.
                Text(
                    text = state.positiveLabel,
                    style = MaterialTheme.typography.labelLarge
                )
            }
        },
        dismissButton = state.negativeLabel?.takeIf { it.isNotBlank() }?.let { negativeLabel ->
            {
                // Built only for a non-null, non-blank negativeLabel, so a label of "  " gives no
                // button even when onNegative is set.
                TextButton(
                    onClick = { onDismiss(); state.onNegative?.invoke() },
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurfaceVariant)
                ) {
                    Text(
                        text = negativeLabel,
                        style = MaterialTheme.typography.labelLarge
                    )
                }
            }
        },
        title = {
            Text(
                text = state.title,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Text(
                text = state.message,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        },
        shape = MaterialTheme.shapes.extraLarge,
        containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
        properties = DialogProperties(
            dismissOnBackPress = state.cancelable,
            dismissOnClickOutside = state.cancelable
        )
    )
}
