/*
 * Draws the bottom action bar of a three-step errand-creation wizard. It has a left text button
 * that cancels or steps back, and a wide primary button that advances or publishes. Which button
 * does what, the primary colour and the label all come from stepIndex. Whether the primary button
 * is enabled comes from model.canProceed(), and the quoting and publishing flags in state swap the
 * label for a spinner while that work runs.
 */
package com.selnenix.vl.errands.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.selnenix.vl.courier.components.CourierPill
import com.selnenix.vl.courier.components.CourierSectionCard
import com.selnenix.vl.errands.ErrandSettlement
import com.selnenix.vl.errands.ErrandsUiState
import com.selnenix.vl.errands.ErrandsViewModel

@Composable
private fun ErrandCreateActions(stepIndex: Int, model: ErrandsViewModel, state: ErrandsUiState) {
    // Steps 0 and 1 use the accent colour. Step 2, and any higher index, use the credit colour, so
    // the publish step looks different from the earlier ones.
    val primary = when (stepIndex) {
        0, 1 -> ErrandsColors.accent
        else -> ErrandsColors.credit
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(ErrandsColors.screenBackground)
            .padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // On step 0 this button leaves the wizard through closeWizard. On every later step it
        // calls prevStep, and its label ("Отмена" or "Назад") switches on the same condition.
        TextButton(
            onClick = { if (stepIndex == 0) model.closeWizard() else model.prevStep() },
            colors = ButtonDefaults.textButtonColors(contentColor = ErrandsColors.textSecondary),
        ) { Text(if (stepIndex == 0) "Отмена" else "Назад") }
        // On step 2 this calls publish; on any other index it calls nextStep. The disabled colours
        // keep the step's hue at 35% alpha, so a blocked button still shows which step it belongs
        // to.
        Button(
            onClick = { if (stepIndex == 2) model.publish() else model.nextStep() },
            enabled = model.canProceed(),
            modifier = Modifier.weight(1f).height(52.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = primary,
                contentColor = Color.White,
                disabledContainerColor = primary.copy(alpha = 0.35f),
                disabledContentColor = Color.White.copy(alpha = 0.9f),
            ),
        ) {
            // The busy cases are checked before the plain step-2 case, so a publish in progress
            // shows the spinner instead of the Send label. The quoting flag only changes the label
            // on step 0, and the publishing flag only on step 2.
            when {
                stepIndex == 0 && state.quoting -> {
                    CircularProgressIndicator(strokeWidth = 2.dp, color = Color.White, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(10.dp))
                    Text("Считаем маршрут…", fontWeight = FontWeight.Bold)
                }
                stepIndex == 2 && state.publishing -> {
                    CircularProgressIndicator(strokeWidth = 2.dp, color = Color.White, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(10.dp))
                    Text("Публикуем…", fontWeight = FontWeight.Bold)
                }
                stepIndex == 2 -> { Icon(Icons.AutoMirrored.Filled.Send, null, modifier = Modifier.size(19.dp)); Spacer(Modifier.width(7.dp)); Text("Опубликовать", fontWeight = FontWeight.Bold) }
                else -> {
                    Text("Далее", fontWeight = FontWeight.Bold)
                    // canProceed is asked again here, so the forward arrow appears only when the
                    // button is enabled. For example, a blocked step 1 shows just "Далее".
                    if (model.canProceed()) {
                        Spacer(Modifier.width(7.dp)); Icon(Icons.AutoMirrored.Filled.ArrowForward, null, modifier = Modifier.size(18.dp))
                    }
                }
            }
        }
    }
}
