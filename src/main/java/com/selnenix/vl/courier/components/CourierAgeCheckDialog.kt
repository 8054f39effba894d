/*
 * Shows a modal dialog that makes the courier tick an age-confirmation checkbox before handing
 * over an order containing 18+ energy drinks. The checkbox state lives only inside this
 * composable. The caller learns the outcome only through which callback fires:
 * confirm-and-deliver, not-confirmed (enter document data later) or dismiss. The caller's
 * isProcessing flag disables the checkbox and all three buttons while an action is in progress.
 */
package com.selnenix.vl.courier.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun CourierRecipientAgeCheckDialog(
    isProcessing: Boolean,
    onConfirmAndDeliver: () -> Unit,
    onNotConfirmed: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Remembered per composition, so it starts unticked each time the dialog enters composition
    // and is never passed back to the caller. Only the confirm button reads it.
    var isConfirmed by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(24.dp)
    val cardBackground = CourierColors.cardBackground
    val textPrimary = CourierColors.textPrimary
    val textSecondary = CourierColors.textSecondary

    // Tapping outside or pressing back calls the same onDismiss as the "Вернуться" button. Unlike
    // that button, it is not blocked while isProcessing is true.
    AlertDialog(
        onDismissRequest = onDismiss,
        shape = shape,
        containerColor = cardBackground,
        titleContentColor = textPrimary,
        textContentColor = textSecondary,
        icon = {
            Text("18+", fontWeight = FontWeight.Bold)
        },
        title = {
            Text(
                text = "Подтверждение возраста",
                style = MaterialTheme.typography.titleLarge,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Tells the courier to ask for an ID document and check the recipient is 18,
                // without recording or photographing the document's data.
                Text(
                    text = "В заказе энергетики 18+. Попросите документ, удостоверяющий личность, и убедитесь, что получателю исполнилось 18 лет. Данные документа не записывайте и не фотографируйте.",
                    color = CourierColors.textSecondary,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                )

                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Disabled during processing, so the confirmation cannot be changed after the
                    // deliver action has been triggered.
                    Checkbox(
                        checked = isConfirmed,
                        onCheckedChange = { isConfirmed = it },
                        enabled = !isProcessing,
                    )
                    Text(
                        text = "Я посмотрел документ — получателю есть 18 лет",
                        color = CourierColors.textPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(start = 4.dp),
                    )
                }

                // Calls onNotConfirmed whether or not the checkbox is ticked, so deferring stays
                // possible in both states.
                TextButton(
                    onClick = onNotConfirmed,
                    enabled = !isProcessing,
                ) {
                    Text("Ввести данные документа позже", fontWeight = FontWeight.SemiBold)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = onConfirmAndDeliver,
                enabled = isConfirmed && !isProcessing,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                ),
            ) {
                // The enclosing button is enabled only when isConfirmed is true and isProcessing
                // is false. For example, ticked while processing keeps it disabled, which blocks a
                // second onConfirmAndDeliver call.
                Text("Доставил", fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            OutlinedButton(
                onClick = onDismiss,
                enabled = !isProcessing,
            ) {
                Text("Вернуться")
            }
        },
    )
}
