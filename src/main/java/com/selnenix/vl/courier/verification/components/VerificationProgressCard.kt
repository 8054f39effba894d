/*
 * Draws the verification checklist card: a bold done-of-total summary, a progress bar, and one
 * text row per ChecklistItem in list order. Each item's key picks a localized label. The vehicle
 * and transport photo labels also depend on courierType. Each item's done flag picks both the
 * ready or missing format and the success or error colour. doneCount and total are shown as given
 * and are not recounted from items, so the caller must keep them consistent with the list.
 */
package com.selnenix.vl.courier.verification.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenix.vl.CourierUi
import com.selnenix.vl.R
import com.selnenix.vl.courier.verification.ChecklistItem

/**
 * Shows how much of the application is ready: "done of total", a bar and one line per checklist
 * row, green when met and red when missing. The vehicle and transport photo rows are named after
 * the chosen courier type.
 */
@Composable
fun VerificationProgressCard(
    courierType: String,
    doneCount: Int,
    total: Int,
    items: List<ChecklistItem>,
    modifier: Modifier = Modifier,
) {
    // This context serves only CourierUi.typeLabel, which builds the courier type name shown in
    // the "type" row.
    val context = LocalContext.current
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(VerificationColors.cardBackground)
            .border(1.dp, VerificationColors.cardBorder, RoundedCornerShape(14.dp))
            .padding(14.dp),
    ) {
        // The summary formats doneCount and total into one string resource. For example, 3 and 8
        // fill its two placeholders in that order.
        Text(
            text = stringResource(R.string.courier_verification_completion_summary, doneCount, total),
            color = VerificationColors.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        // Progress is the fraction done, and a total of 0 gives 0 instead of dividing by zero. For
        // example, 3 done of 4 gives 0.75.
        LinearProgressIndicator(
            progress = { if (total > 0) doneCount.toFloat() / total else 0f },
            modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
            color = VerificationColors.primaryBlue,
            trackColor = VerificationColors.primaryBlueLight,
        )
        // Each row's label comes from its key. Unknown keys show the raw key text, so a new
        // checklist key needs its own branch. For "vehicle", any courierType other than bicycle or
        // car uses the foot label. For "transport_photo", anything but bicycle uses the car photo
        // label.
        items.forEach { item ->
            val label = when (item.key) {
                "type" -> stringResource(R.string.courier_verification_check_type, CourierUi.typeLabel(context, courierType))
                "city" -> stringResource(R.string.courier_verification_check_city)
                "vehicle" -> stringResource(
                    when (courierType) {
                        "bicycle" -> R.string.courier_verification_check_bicycle
                        "car" -> R.string.courier_verification_check_car
                        else -> R.string.courier_verification_check_foot
                    },
                )
                "capacity" -> stringResource(R.string.courier_verification_check_capacity)
                "passport" -> stringResource(R.string.courier_verification_check_passport)
                "selfie" -> stringResource(R.string.courier_verification_check_selfie)
                "pass" -> stringResource(R.string.courier_verification_check_pass)
                "transport_photo" -> stringResource(
                    if (courierType == "bicycle") R.string.courier_verification_check_bicycle_photo else R.string.courier_verification_check_car_photo,
                )
                "rules" -> stringResource(R.string.courier_verification_check_rules)
                else -> item.key
            }
            // The label is wrapped in the ready or missing format string, and the colour follows
            // the same done flag.
            Text(
                text = stringResource(
                    if (item.done) R.string.courier_verification_check_ready_format else R.string.courier_verification_check_missing_format,
                    label,
                ),
                color = if (item.done) VerificationColors.success else VerificationColors.error,
                fontSize = 14.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}
