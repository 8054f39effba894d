package com.selnenix.vl.errands.components

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.scale
import com.selnenix.vl.courier.components.CourierSectionCard
import com.selnenix.vl.errands.ErrandCategory
import com.selnenix.vl.errands.ErrandDraft
import com.selnenix.vl.errands.ErrandRefPhotoDraft
import com.selnenix.vl.errands.ErrandSettlement
import com.selnenix.vl.errands.ErrandTariffDto
import com.selnenix.vl.errands.ErrandsUiState
import com.selnenix.vl.errands.ErrandsViewModel

@Composable
fun rewardCardContent(
    state: ErrandsUiState,
    rewardErr: String?,
    model: ErrandsViewModel,
    tariff: ErrandTariffDto?,
    cs: ColumnScope
) {
    Text("Оплата курьеру", color = ErrandsColors.textPrimary, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(10.dp))
    // The hint shows the tariff range in whole rubles by integer division, so 15050 kopecks prints
    // as 150. An error message replaces it, and with no tariff the text is empty.
    OutlinedTextField(
        value = state.draft.rewardRubles,
        onValueChange = { value ->
            // Keep digits only, at most 7 of them
            model.draft { it.copy(rewardRubles = value.filter { c -> c.isDigit() }.take(7)) }
        },
        modifier = Modifier.fillMaxWidth(),
        isError = rewardErr != null,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
        suffix = { Text("₽") },
        supportingText = {
            Text(
                rewardErr ?: tariff?.let {
                    "От ${it.minRewardKopecks / 100} до ${it.maxRewardKopecks / 100} ₽"
                } ?: "",
                color = if (rewardErr != null) ErrandsColors.errorText else ErrandsColors.textHint
            )
        }
    )
}

@Composable
private fun SummaryCard(state: ErrandsUiState) {
    val d = state.draft
    CourierSectionCard {
        Text("Проверьте поручение", color = ErrandsColors.textPrimary, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        SummaryRow("Откуда", d.pickupAddress)
        SummaryRow("Куда", d.dropoffAddress)
        SummaryRow(
            "Что везём",
            buildString {
                append(ErrandCategory.of(d.category).title)
                // The weight limit is appended only when it is set.
                d.weightKg?.let { append(", до $it кг") }
            }
        )
        SummaryRow(
            "Когда",
            when (d.timeMode) {
                "asap" -> "В ближайшее время"
                "exact" -> "${formatErrandDay(d.date)}, ${formatErrandTime(d.fromTime)}"
                else -> "${formatErrandDay(d.date)}, ${formatErrandTime(d.fromTime)}–${formatErrandTime(d.toTime)}"
            }
        )
        if (d.dropoffContactPhone.isNotBlank()) {
            // Trim drops the stray space when the name is empty. The row appears only when a phone
            // is given.
            SummaryRow("Получатель", "${d.dropoffContactName} ${d.dropoffContactPhone}".trim())
        }
        // Both parse to null while blank, which hides the purchase note. The seven-digit input cap
        // keeps the reward within Int range, at most 9,999,999.
        val rewardK = d.rewardRubles.toIntOrNull()
        val budgetK = d.purchaseBudgetRubles.toIntOrNull()
        if (state.isPurchaseKind() && rewardK != null && budgetK != null) {
            Spacer(Modifier.height(12.dp))
            val settlement = ErrandSettlement.of(d.purchaseSettlement)
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = ErrandsColors.tonalSurface
            ) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.Info, null, tint = ErrandsColors.accentStrong, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "Курьер выкупит на ${budgetK} ₽, вы оплатите ${settlement.sumLabel(budgetK, rewardK)}.",
                        color = ErrandsColors.textSecondary,
                        fontSize = 12.sp
                    )
                }
            }
        }
    }
}

@Composable
private fun Thumb(d: ErrandRefPhotoDraft, modifier: Modifier) {
    // Keyed on the byte array, so decoding and scaling rerun only when a different array arrives,
    // not on every recomposition.
    val bmp = remember(d.bytes) { decodeScaled(d.bytes, 512) }
    if (bmp != null) {
        Image(bmp, null, modifier = modifier, contentScale = ContentScale.Crop)
    }
}

@Composable
private fun SummaryRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(label, color = ErrandsColors.textSecondary, fontSize = 12.sp, modifier = Modifier.width(88.dp))
        Text(value, color = ErrandsColors.textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
    }
}

private fun decodeScaled(bytes: ByteArray, maxSide: Int): androidx.compose.ui.graphics.ImageBitmap? {
    // Bytes that fail to decode yield null, and Thumb then draws nothing.
    val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
    val w = bmp.width
    val h = bmp.height
    // Images that already fit within maxSide on both sides are returned as decoded, with no
    // rescaled copy.
    if (w <= maxSide && h <= maxSide) return bmp.asImageBitmap()
    // Scales by the longer side so the aspect ratio is kept. A 2048×1024 photo with maxSide 512
    // gets scale 0.25 and becomes 512×256.
    val scale = maxSide.toFloat() / maxOf(w, h).toFloat()
    val scaled = bmp.scale((w * scale).toInt(), (h * scale).toInt())
    return scaled.asImageBitmap()
}
