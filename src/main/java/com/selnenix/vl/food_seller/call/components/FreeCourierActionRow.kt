/*
 * Draws the bottom action row of the free courier form from a FreeCourierUiState: a cancel button
 * on the left and a submit button pushed to the right. The row keeps no state of its own and only
 * reports clicks through the two lambdas. It reads just two flags, isSubmitBusy and canSubmit, so
 * the caller's state decides which button can be clicked and when the progress spinner shows.
 */
package com.selnenix.vl.food_seller.call.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.food_seller.call.FreeCourierUiState

@Composable
fun FreeCourierActionRow(
    state: FreeCourierUiState,
    onCancel: () -> Unit,
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .padding(horizontal = 14.dp)
            .padding(top = 12.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        OutlinedButton(
            onClick = onCancel,
            enabled = !state.isSubmitBusy,
            shape = RoundedCornerShape(12.dp)
        ) {
            Text("Отмена", fontSize = 14.sp)
        }

        // Inside a Row, a weighted spacer takes all leftover width, which pins the submit button
        // to the right edge.
        Spacer(Modifier.weight(1f))

        Button(
            onClick = onSubmit,
            enabled = state.canSubmit,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = FreeCourierColors.primaryBlue,
                contentColor = MaterialTheme.colorScheme.onPrimary,
                disabledContainerColor = FreeCourierColors.primaryBlue.copy(alpha = 0.5f),
                disabledContentColor = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.7f)
            )
        ) {
            // While busy, a 16 dp spinner and a 6 dp gap sit before the label inside the same
            // button.
            if (state.isSubmitBusy) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    strokeWidth = 2.dp
                )
                Spacer(Modifier.width(6.dp))
            }
            Text("Создать вызов", fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}
